/*
 * Callback that receives a GameChangeEvent when a game is modified.
 */
package net.alromex.sgf;

public interface GameChangeListener {
    void gameModified(GameChangeEvent evt);
}
