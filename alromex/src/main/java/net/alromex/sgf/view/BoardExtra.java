/*
 * Keeps a map from board positions to label strings; setting a label on a point that already has
 * one replaces the old text.
 */
package net.alromex.sgf.view;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import net.alromex.sgf.BoardPosition;

/**
 * Labels drawn over points of a diagram.
 */
@Getter
public class BoardExtra {
    private final Map<BoardPosition, String> labels = new HashMap<>();

    public void setLabel(BoardPosition pos, String label) {
        labels.put(pos, label);
    }
}
