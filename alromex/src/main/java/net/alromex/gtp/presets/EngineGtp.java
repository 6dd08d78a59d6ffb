package net.alromex.gtp.presets;

import lombok.Getter;
import net.alromex.engine.EngineSessionListener;
import net.alromex.engine.EngineState;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.GtpChannel;
import net.alromex.sgf.property.GameRule;

/**
 * GTP engine preset: how it is started, the configuration sent to it, and its own commands.
 */
@Getter
public abstract class EngineGtp {
    private final EngineType version;
    private final String menuName;
    /**
     * Engine path and its start parameters.
     */
    private final String[] cmd;
    /**
     * Configuration commands, one per line.
     */
    private final String[] contents;
    /**
     * Engine commands: get state, set state, get move tree; null where the engine has none.
     */
    protected final String[] gtpCmd;
    /**
     * 0: no time settings; bit 2: KGS time settings; otherwise GTP time settings.
     */
    private final int timingSupport;

    protected EngineGtp(EngineType version, String menuName, String[] cmd, String[] contents,
                        String[] gtpCmd, int timingSupport) {
        this.version = version;
        this.menuName = menuName;
        this.cmd = cmd;
        this.contents = contents;
        this.gtpCmd = gtpCmd;
        this.timingSupport = timingSupport;
    }

    private boolean hasCommand(int inx) {
        return gtpCmd != null && gtpCmd[inx] != null && !gtpCmd[inx].isEmpty();
    }

    public boolean isSaveEngineState() {
        return hasCommand(0);
    }

    public boolean isReadTree() {
        return hasCommand(2);
    }

    public abstract String formatRules(GameRule gr);

    public abstract EngineState parseState(GtpChannel.Response ret);

    public abstract void restoreEngineState(EngineSessionListener listener, GtpChannel channel, EngineState state);
}
