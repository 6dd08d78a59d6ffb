package net.alromex.analysis;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;

/**
 * Result of a search: the position's evaluation and its candidate moves.
 */
@Getter
public class SearchAnalysis {
    private NodeEvaluation root;
    private final Map<BoardPosition, MoveEvaluation> moves;

    public SearchAnalysis() {
        this(null, new HashMap<>());
    }

    public SearchAnalysis(NodeEvaluation root, Map<BoardPosition, MoveEvaluation> moves) {
        this.root = root;
        this.moves = moves;
    }

    /**
     * Adds the other's moves that this lacks, and its root when this has none.
     */
    public void merge(SearchAnalysis other) {
        other.moves.forEach(moves::putIfAbsent);
        if (root == null) {
            root = other.root;
        }
    }
}
