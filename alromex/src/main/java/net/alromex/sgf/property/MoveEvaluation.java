package net.alromex.sgf.property;

import java.util.List;

import lombok.Value;
import net.alromex.sgf.BoardPosition;

/**
 * Evaluation of one candidate move with its principal variation; manual when the search was
 * restricted to chosen points.
 */
@Value
public class MoveEvaluation {
    Evaluation evaluation;
    int visits;
    List<BoardPosition> pv;
    boolean manual;
}
