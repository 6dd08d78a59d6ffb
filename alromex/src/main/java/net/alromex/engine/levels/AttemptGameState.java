package net.alromex.engine.levels;

import net.alromex.sgf.Game;
import net.alromex.sgf.Variation;

/**
 * Engine state stored on the game's nodes.
 */
public class AttemptGameState {
    /**
     * @return engine state of the last node on the main line that holds one, else null
     */
    public static String getLastEngineState(Game game) {
        Variation root = game.getRoot();
        for (int ct = root.getChildCount() - 1; ct >= 0; ct--) {
            String state = root.getNodeAt(ct).getEngineState();
            if (state != null) {
                return state;
            }
        }
        return null;
    }
}
