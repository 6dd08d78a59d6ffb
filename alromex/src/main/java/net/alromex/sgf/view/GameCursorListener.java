/*
 * Callbacks for a replaced game and for the current node moving from old to new.
 */
package net.alromex.sgf.view;

import net.alromex.sgf.Game;
import net.alromex.sgf.Node;

public abstract class GameCursorListener {
    public abstract void gameChanged(Game game);

    public abstract void currentNodeChanged(Node oldNode, Node newNode);
}
