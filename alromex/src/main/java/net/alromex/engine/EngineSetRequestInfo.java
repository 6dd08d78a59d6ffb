package net.alromex.engine;

import lombok.Value;
import net.alromex.sgf.BoardPosition;

/**
 * A move played by the engine's opponent; nro is the move's number, 0 for no check.
 */
@Value
public class EngineSetRequestInfo {
    int color;
    BoardPosition pos;
    int nro;
}
