package net.alromex.sgf.property;

import lombok.Value;

/**
 * Black's lead in points and Black's win rate (0..1).
 */
@Value
public class Evaluation {
    float score;
    float winRate;
}
