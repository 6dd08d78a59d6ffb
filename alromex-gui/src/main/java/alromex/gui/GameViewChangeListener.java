package alromex.gui;

import net.alromex.sgf.view.DiagramGeneration;

/**
 * Changes of how a game view draws its board.
 */
public interface GameViewChangeListener {
    void generationChanged(DiagramGeneration gen);

    void nextColorChanged(int newColor);

    void boardOptionsChanged();

    void boardEditModeChanged(int newBoardEditMode);
}
