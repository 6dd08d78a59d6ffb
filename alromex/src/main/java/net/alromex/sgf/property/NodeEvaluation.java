/*
 * Holds a position's evaluation together with the visit count behind it.
 */
package net.alromex.sgf.property;

import lombok.Value;

@Value
public class NodeEvaluation {
    Evaluation evaluation;
    int visits;
}
