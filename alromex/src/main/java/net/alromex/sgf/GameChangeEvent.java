/*
 * Carries one flag telling listeners whether a game change altered the board.
 */
package net.alromex.sgf;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GameChangeEvent {
    private final boolean boardChanged;
}
