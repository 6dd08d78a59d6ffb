package net.alromex.sgf;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueMark;

@Getter
public class Node {
    @Setter(AccessLevel.PACKAGE)
    private Variation parent;
    private final BoardMove boardMove;
    @Setter(AccessLevel.PACKAGE)
    private ValueMark valueMark;
    /**
     * Side lines that start after this node.
     */
    private final List<Variation> variations = new ArrayList<>();
    /**
     * Engine state stored with the engine's move, see AttemptGameState.
     */
    @Setter
    private String engineState;

    Node(BoardMove boardMove) {
        this.boardMove = boardMove;
    }

    /**
     * @return node that this node's variation hangs on, null on the main line
     */
    public Node getGrandParentNode() {
        return parent.getParentNode();
    }
}
