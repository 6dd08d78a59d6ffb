/*
 * Requests a game sends to an engine session: sessionInit sets up the game, then opponent moves
 * and move requests go singly or paired, and sessionResultRequest asks for the score.
 */
package net.alromex.engine;

import java.io.IOException;
import java.util.Map;

import net.alromex.sgf.Game;

/**
 * Calls a game makes on an engine session.
 */
public interface EngineInterface {
    boolean isEngineSetup();

    void sessionInit(Game game, Map<String, String> settings) throws IOException;

    void sessionSetMove(EngineSetRequestInfo move) throws IOException;

    void sessionMoveRequest(EngineMoveRequestInfo move) throws IOException;

    void sessionSetMoveRequest(EngineSetRequestInfo move, EngineMoveRequestInfo next) throws IOException;

    void sessionResultRequest() throws IOException;
}
