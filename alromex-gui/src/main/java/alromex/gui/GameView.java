/*
 * Keeps one game together with a cursor node and tells cursor listeners whenever the cursor moves;
 * a window's views read the current node and board through it. The click handler from getSelection
 * checks legality on the board at the cursor, adds the move with the colour given by the history
 * length and moves the cursor to the new node, so every listener hears of each played move.
 * findVariationMarkers and findAnalysisSeq write labels into a BoardExtra for board views, the
 * first from the tree around the cursor, the second from a node's stored evaluations.
 */
package alromex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;
import net.alromex.engine.board.GroupBoard;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.view.BoardExtra;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.GameCursorListener;

/**
 * A game with its current node, shared by the views of one window.
 */
public class GameView {
    @Getter
    private final Game game;
    @Getter
    private Node currentNode;
    @Getter
    private final DiagramGeneration generation = new DiagramGeneration();
    /**
     * Copy-on-write lists let a listener add or remove listeners while it is being notified; the
     * loop in setCurrentLocation iterates over a snapshot.
     */
    private final List<GameCursorListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<GameViewChangeListener> viewListeners = new CopyOnWriteArrayList<>();

    public GameView(Game game) {
        this.game = game;
        // The cursor starts at the first node of the root variation.
        currentNode = game.getRoot().getNodeAt(0);
    }

    /**
     * Listeners are called even when n already is the current node, each getting the previous and
     * the new node.
     */
    public void setCurrentLocation(Node n) {
        Node old = currentNode;
        currentNode = n;
        for (GameCursorListener l : changeListeners) {
            l.currentNodeChanged(old, n);
        }
    }

    public void addChangeListener(GameCursorListener l) {
        changeListeners.add(l);
    }

    public void removeChangeListener(GameCursorListener l) {
        changeListeners.remove(l);
    }

    public void addGameViewChangeListener(GameViewChangeListener l) {
        viewListeners.add(l);
    }

    public void removeGameViewChangeListener(GameViewChangeListener l) {
        viewListeners.remove(l);
    }

    /**
     * @return what a click on a point does: the colour to move plays there when it is legal
     */
    public Consumer<BoardPosition> getSelection() {
        return pos -> {
            GroupBoard gb = game.getBoard(currentNode);
            if (gb.isLegalMove(pos)) {
                // The colour comes from the history length: on an empty board moves is 0, so Black
                // (1) plays; after one move it is 1, so White (2). A click on an occupied point, a
                // suicide or the ko point does nothing.
                setCurrentLocation(game.addMove(currentNode, new BoardMove(GroupBoard.getHistoryColor(gb.moves), pos)));
            }
        };
    }

    public Diagram getCurrentDiagram() {
        return new Diagram(game.getBoard(currentNode));
    }

    /**
     * Labels the continuations of the current node A, B, … where it has more than one.
     */
    public void findVariationMarkers(Diagram d, BoardExtra extra) {
        List<Node> next = new ArrayList<>();
        // The node after the current one in its own variation is the main continuation; the first
        // node of each variation branching here is another.
        int inx = currentNode.getParent().getIndex(currentNode);
        if (inx + 1 < currentNode.getParent().getChildCount()) {
            next.add(currentNode.getParent().getNodeAt(inx + 1));
        }
        currentNode.getVariations().forEach(v -> next.add(v.getNodeAt(0)));
        // With a single continuation nothing is labelled. Letters follow list order, so the main
        // continuation gets A and the first branch B; a pass has no point, and its letter goes
        // unused.
        if (next.size() > 1) {
            for (int ct = 0; ct < next.size(); ct++) {
                BoardMove m = next.get(ct).getBoardMove();
                if (m != null && m.getPosition().isBoard()) {
                    extra.setLabel(m.getPosition(), String.valueOf((char) ('A' + ct)));
                }
            }
        }
    }

    /**
     * Labels 1, 2, … along the principal variation of the move evaluated at pos.
     */
    public static void findAnalysisSeq(Diagram d, BoardExtra extra, Node n, BoardPosition pos) {
        ValueMark vm = n.getValueMark();
        // A missing value mark, a mark without evaluations, or no evaluation or principal
        // variation for pos all give no labels.
        MoveEvaluation me = vm != null && vm.getEvaluation() != null ? vm.getEvaluation().get(pos) : null;
        if (me == null || me.getPv() == null) {
            return;
        }
        // The counter advances on passes too, so each label is the move's place in the sequence;
        // for D4, E4, F4 the labels are 1, 2, 3.
        int nro = 1;
        for (BoardPosition p : me.getPv()) {
            if (p.isBoard()) {
                extra.setLabel(p, Integer.toString(nro));
            }
            nro++;
        }
    }
}
