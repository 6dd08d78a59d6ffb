package net.alromex.analysis;

import lombok.AllArgsConstructor;
import lombok.Getter;
import net.alromex.protocols.json.analysis.ScoreAreas;
import net.alromex.sgf.BoardPosition;

/**
 * Ownership of each point for Black (1 Black's, -1 White's), by board index, and Black's lead.
 */
@Getter
@AllArgsConstructor
public class Scoring {
    private final int xSize;
    private final int ySize;
    private final float[] ownership;
    private final float scoreLead;

    /**
     * @return points owned above 0.5 as Black's, below -0.5 as White's
     */
    public ScoreAreas getScoreAreas() {
        ScoreAreas areas = new ScoreAreas();
        for (int ct = 0; ct < ownership.length; ct++) {
            BoardPosition pos = BoardPosition.getPosition(ct % xSize, ct / xSize);
            if (ownership[ct] > 0.5) {
                areas.getBlack().add(pos);
            } else if (ownership[ct] < -0.5) {
                areas.getWhite().add(pos);
            }
        }
        return areas;
    }
}
