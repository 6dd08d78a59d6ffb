/*
 * Callbacks of an engine session: its move, a resignation, the final score, any other reply, and
 * its closing code.
 */
package net.alromex.engine;

/**
 * Receives what an engine session reports.
 */
public interface EngineSessionListener {
    void engineMove(EngineMoveResponseInfo move);

    void engineResign(int color);

    void engineScore(EngineResultInfo result);

    void engineOther(EngineExtraResponseInfo info);

    void engineClosed(int code);
}
