package net.alromex.sgf.board;

import lombok.Getter;
import lombok.Setter;
import net.alromex.sgf.BoardPosition;

/**
 * A stone of colour 1 (black) or 2 (white) played at a position.
 */
@Getter
public class BoardMove {
    private final int color;
    private final BoardPosition position;
    /**
     * Move number shown to the user, set when the move is added to a game.
     */
    @Setter
    private int cachedNumber;

    public BoardMove(int color, BoardPosition position) {
        this.color = color;
        this.position = position;
    }
}
