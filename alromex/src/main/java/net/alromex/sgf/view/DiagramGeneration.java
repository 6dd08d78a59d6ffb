package net.alromex.sgf.view;

import lombok.Data;

/**
 * What a diagram shows besides the stones.
 */
@Data
public class DiagramGeneration {
    private boolean moveAnalysis = true;
}
