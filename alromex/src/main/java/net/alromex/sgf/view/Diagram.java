/*
 * Wraps the GroupBoard holding the position to draw, read through a getter.
 */
package net.alromex.sgf.view;

import lombok.AllArgsConstructor;
import lombok.Getter;
import net.alromex.engine.board.GroupBoard;

/**
 * Position to draw.
 */
@Getter
@AllArgsConstructor
public class Diagram {
    private final GroupBoard board;
}
