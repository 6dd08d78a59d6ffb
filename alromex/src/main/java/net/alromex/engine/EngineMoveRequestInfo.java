package net.alromex.engine;

import lombok.Value;

/**
 * Request for the engine's move of a colour; nro is the move's number, 0 for no check.
 */
@Value
public class EngineMoveRequestInfo {
    int color;
    int nro;
}
