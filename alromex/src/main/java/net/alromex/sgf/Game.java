package net.alromex.sgf;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import net.alromex.engine.board.GroupBoard;
import net.alromex.engine.board.RuleSet;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.GameRule;
import net.alromex.sgf.property.ValueMark;

/**
 * Game tree: the start position's stones and the main line with its variations.
 */
@Getter
public class Game {
    private final int size;
    @Setter
    private double komi;
    @Setter
    private GameRule rule;
    /**
     * Stones of the start position.
     */
    private final List<BoardMove> setup = new ArrayList<>();
    /**
     * Main line; its node 0 is the game's first node, without a move.
     */
    private final Variation root = new Variation(null);
    @Getter(AccessLevel.NONE)
    private final List<GameChangeListener> listeners = new CopyOnWriteArrayList<>();

    public Game(int size) {
        this.size = size;
        root.addNode(new Node(null));
    }

    public GroupBoard getStartBoard() {
        GroupBoard gb = new GroupBoard(size, size);
        RuleSet rs = rule != null ? RuleSet.getRuleSet(rule) : null;
        if (rs != null) {
            gb.setRuleSet(rs);
        }
        for (BoardMove m : setup) {
            gb.play(m.getColor(), m.getPosition());
        }
        return gb;
    }

    /**
     * @return nodes from the game's first node to n
     */
    private List<Node> getPath(Node n) {
        LinkedList<Node> path = new LinkedList<>();
        while (n != null) {
            Variation v = n.getParent();
            for (int ct = v.getIndex(n); ct >= 0; ct--) {
                path.addFirst(v.getNodeAt(ct));
            }
            n = v.getParentNode();
        }
        return path;
    }

    /**
     * @return start board with every move from the start to n played
     */
    public GroupBoard getBoard(Node n) {
        GroupBoard gb = getStartBoard();
        for (Node p : getPath(n)) {
            if (p.getBoardMove() != null) {
                gb.play(p.getBoardMove().getColor(), p.getBoardMove().getPosition());
            }
        }
        return gb;
    }

    private static boolean holds(Node n, BoardMove m) {
        BoardMove o = n.getBoardMove();
        return o != null && o.getColor() == m.getColor() && o.getPosition().equals(m.getPosition());
    }

    /**
     * Adds a move after a node: appended where the node ends its variation, else the existing
     * continuation holding the same move, else a new variation on the node.
     *
     * @return node holding the move
     */
    public Node addMove(Node after, BoardMove m) {
        Variation v = after.getParent();
        int inx = v.getIndex(after);
        Node added;
        if (inx == v.getChildCount() - 1) {
            added = v.addNode(new Node(m));
        } else if (holds(v.getNodeAt(inx + 1), m)) {
            return v.getNodeAt(inx + 1);
        } else {
            for (Variation var : after.getVariations()) {
                if (holds(var.getNodeAt(0), m)) {
                    return var.getNodeAt(0);
                }
            }
            Variation var = new Variation(after);
            after.getVariations().add(var);
            added = var.addNode(new Node(m));
        }
        m.setCachedNumber((int) getPath(added).stream().filter(p -> p.getBoardMove() != null).count());
        fireGameChange(true);
        return added;
    }

    public void setValueMark(Node n, ValueMark vm) {
        n.setValueMark(vm);
        fireGameChange(false);
    }

    private void fireGameChange(boolean boardChanged) {
        GameChangeEvent evt = new GameChangeEvent(boardChanged);
        for (GameChangeListener l : listeners) {
            l.gameModified(evt);
        }
    }

    public void addGameChangeListener(GameChangeListener l) {
        listeners.add(l);
    }

    public void removeGameChangeListener(GameChangeListener l) {
        listeners.remove(l);
    }
}
