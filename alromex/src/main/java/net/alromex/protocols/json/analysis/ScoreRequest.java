/*
 * Wraps the board whose position is to be scored, with no other data.
 */
package net.alromex.protocols.json.analysis;

import lombok.AllArgsConstructor;
import lombok.Getter;
import net.alromex.engine.board.GroupBoard;

/**
 * Position to score.
 */
@Getter
@AllArgsConstructor
public class ScoreRequest {
    private final GroupBoard game;
}
