package net.alromex.engine;

import java.util.ArrayList;

import lombok.Value;
import net.alromex.sgf.BoardPosition;

/**
 * Engine's final score with its dead and seki stones.
 */
@Value
public class EngineResultInfo {
    String score;
    ArrayList<BoardPosition> dead;
    ArrayList<BoardPosition> seki;
}
