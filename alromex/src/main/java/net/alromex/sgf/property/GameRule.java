package net.alromex.sgf.property;

/**
 * Rule name of a game, as written in the game record.
 */
public class GameRule {
    private final String name;

    public GameRule(String name) {
        this.name = name;
    }

    public boolean isRule(String rule) {
        return name.equalsIgnoreCase(rule);
    }

    @Override
    public String toString() {
        return name;
    }
}
