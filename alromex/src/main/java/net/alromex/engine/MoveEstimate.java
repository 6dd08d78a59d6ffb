/*
 * Immutable candidate of an engine's search tree: a point with the visits spent on it and its win
 * rate.
 */
package net.alromex.engine;

import net.alromex.sgf.BoardPosition;

/**
 * Candidate move of the engine's search tree.
 */
public class MoveEstimate {
    public final BoardPosition pos;
    public final int visits;
    public final float winrate;

    public MoveEstimate(BoardPosition pos, int visits, float winrate) {
        this.pos = pos;
        this.visits = visits;
        this.winrate = winrate;
    }
}
