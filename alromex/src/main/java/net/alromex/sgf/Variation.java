package net.alromex.sgf;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of nodes; the game's main line, or a side line hanging on a node.
 */
public class Variation {
    private final Node parentNode;
    private final List<Node> nodes = new ArrayList<>();

    Variation(Node parentNode) {
        this.parentNode = parentNode;
    }

    Node addNode(Node n) {
        n.setParent(this);
        nodes.add(n);
        return n;
    }

    public int getChildCount() {
        return nodes.size();
    }

    public Node getNodeAt(int index) {
        return nodes.get(index);
    }

    public int getIndex(Node n) {
        return nodes.indexOf(n);
    }

    /**
     * @return node this variation hangs on, null for the main line
     */
    public Node getParentNode() {
        return parentNode;
    }
}
