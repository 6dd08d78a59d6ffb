package net.alromex.engine.board;

import net.alromex.sgf.property.GameRule;

/**
 * Rule sets known to the engines; the name is the one KataGo takes, in lower case.
 */
public enum RuleSet {
    JAPANESE("Japanese"),
    CHINESE("Chinese"),
    KOREAN("Korean"),
    AGA("AGA"),
    NZ("New-Zealand");

    private final String name;

    RuleSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return rule set named by the rule, by its name or its short form, else null
     */
    public static RuleSet getRuleSet(GameRule gr) {
        for (RuleSet rs : values()) {
            if (gr.isRule(rs.name) || gr.isRule(rs.name())) {
                return rs;
            }
        }
        return null;
    }
}
