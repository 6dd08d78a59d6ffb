package net.alromex.sgf.property;

import java.util.Map;

import lombok.Value;
import net.alromex.sgf.BoardPosition;

/**
 * Analysis stored on a node: the position's evaluation and its candidate moves.
 */
@Value
public class ValueMark {
    NodeEvaluation nodeEval;
    Map<BoardPosition, MoveEvaluation> evaluation;
}
