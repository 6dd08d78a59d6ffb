/*
 * Holds one analysis report read from KataGo's JSON and turns it into the program's evaluation
 * types. These are the root's lead, win rate and visits, per-move evaluations keyed by board
 * point, and an ownership grid reordered to the board's row order.
 */
package net.alromex.protocols.json.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import net.alromex.analysis.Scoring;
import net.alromex.engine.board.GroupBoard;
import net.alromex.gtp.GtpChannel;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.property.Evaluation;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;

/**
 * Report of KataGo's analysis engine; win rates, leads and ownership are Black's.
 */
@Getter
public class KatagoResponse {
    private String id;
    private boolean isDuringSearch;
    private RootInfo rootInfo;
    private List<MoveInfo> moveInfos;
    /**
     * Row-major from the top-left point.
     */
    private float[] ownership;
    private String error;

    @Getter
    public static class RootInfo {
        private float winrate;
        private float scoreLead;
        private int visits;
    }

    @Getter
    public static class MoveInfo {
        private String move;
        private int visits;
        private float winrate;
        private float scoreLead;
        private List<String> pv;
    }

    public NodeEvaluation getRootEvaluation(GroupBoard gb) {
        if (rootInfo == null) {
            return null;
        }
        // Gives null when rootInfo is absent; the board argument is not read.
        return new NodeEvaluation(new Evaluation(rootInfo.scoreLead, rootInfo.winrate), rootInfo.visits);
    }

    /**
     * @return evaluations of the moves with at least minVisits visits
     */
    public Map<BoardPosition, MoveEvaluation> getMoveEvaluations(GroupBoard gb, boolean manual, int minVisits) {
        Map<BoardPosition, MoveEvaluation> evals = new HashMap<>();
        if (moveInfos == null) {
            return evals;
        }
        for (MoveInfo mi : moveInfos) {
            // Moves below minVisits are skipped, so with minVisits 0 or less every move is kept.
            if (mi.visits < minVisits) {
                continue;
            }
            List<BoardPosition> pv = new ArrayList<>();
            if (mi.pv != null) {
                for (String v : mi.pv) {
                    // GtpChannel.getPosition gives PASS for "pass" and null for a string that is
                    // not a vertex, and that null goes into the line as it is.
                    pv.add(GtpChannel.getPosition(v));
                }
            }
            // The map is keyed by position, so a repeated move keeps only its last entry.
            evals.put(GtpChannel.getPosition(mi.move),
                    new MoveEvaluation(new Evaluation(mi.scoreLead, mi.winrate), mi.visits, pv, manual));
        }
        return evals;
    }

    public Scoring getScoring(GroupBoard gb) {
        int xs = gb.getXSize();
        int ys = gb.getYSize();
        float[] own = new float[xs * ys];
        if (ownership != null) {
            // For example, on a 19×19 board report index 0, the top-left point, goes to
            // (19-1-0)*19+0 = 342, which is x 0, y 18.
            for (int ct = 0; ct < own.length; ct++) {
                // reported rows start at the top; board index rows start at the bottom
                own[(ys - 1 - ct / xs) * xs + ct % xs] = ownership[ct];
            }
        }
        // With no ownership every point stays 0, and with no root info the lead is 0.
        return new Scoring(xs, ys, own, rootInfo != null ? rootInfo.scoreLead : 0);
    }
}
