package net.alromex.gtp;

/**
 * Canadian byo-yomi: main time and byo-yomi period in seconds, stones per period.
 */
public class GtpTimeSettings {
    private final String main;
    private final String byoyomi;
    private final String stones;

    /**
     * @param settings "MAIN BYOYOMI STONES"
     */
    public GtpTimeSettings(String settings) {
        String[] parts = settings.trim().split("\\s+");
        main = parts[0];
        byoyomi = parts[1];
        stones = parts[2];
    }

    public String[] gtpTimeSettings() {
        return new String[]{main, byoyomi, stones};
    }

    public String[] kgsTimeSettings() {
        return new String[]{"canadian", main, byoyomi, stones};
    }
}
