package net.alromex.protocols.json.analysis;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import net.alromex.sgf.BoardPosition;

/**
 * Points owned by Black and by White.
 */
@Getter
public class ScoreAreas {
    private final List<BoardPosition> black = new ArrayList<>();
    private final List<BoardPosition> white = new ArrayList<>();
}
