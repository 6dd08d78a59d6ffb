package net.alromex.engine;

import java.util.ArrayList;
import java.util.SortedSet;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMove;

/**
 * Engine's move with what came with it.
 */
public class EngineMoveResponseInfo {
    public BoardMove move;
    /**
     * Legal points after the move.
     */
    public ArrayList<BoardPosition> legal;
    /**
     * Best candidates of the engine's tree.
     */
    public ArrayList<BoardPosition> hints;
    public SortedSet<MoveEstimate> treeData;
    public EngineState lastState;

    public EngineMoveResponseInfo(BoardMove move) {
        this.move = move;
    }

    public EngineMoveResponseInfo(BoardMove move, ArrayList<BoardPosition> legal) {
        this.move = move;
        this.legal = legal;
    }

    /**
     * Reads back the string that EngineState.toString() gives, for example "{Dynkomi=0.5}".
     */
    public static EngineState parseStateString(String txt) {
        EngineState state = new EngineState();
        String body = txt.trim();
        if (body.startsWith("{") && body.endsWith("}")) {
            body = body.substring(1, body.length() - 1);
        }
        for (String entry : body.split(", ")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                state.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return state;
    }
}
