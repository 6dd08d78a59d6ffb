/*
 * Adjusts the generic GTP engine preset for Pachi. It renames one game rule, and it keeps a single
 * reply value under the key "Dynkomi" as engine state. restoreEngineState later sends that value
 * back through the second configured GTP command.
 */
package net.alromex.gtp.presets;

import net.alromex.engine.EngineSessionListener;
import net.alromex.engine.EngineState;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.GtpChannel;
import net.alromex.sgf.property.GameRule;

public class EnginePachi extends EngineGtp {

    public EnginePachi(EngineType version, String menuName, String[] cmd, String[] contents, String[] gtpCmd) {
        super(version, menuName, cmd, contents, gtpCmd, 3);
    }

    @Override
    public String formatRules(GameRule gr) {
        // Only the NZ rule needs a Pachi-specific name; every other rule is sent as its own string
        // form, and no rule gives null.
        if (gr != null && gr.isRule("NZ")) {
            return "new_zealand";
        }
        return gr != null ? gr.toString() : null;
    }

    @Override
    public EngineState parseState(GtpChannel.Response ret) {
        EngineState state = new EngineState();
        // Only getDataParam(0, 0) of the reply is kept, so the state holds exactly one entry.
        state.put("Dynkomi", ret.getDataParam(0, 0));
        return state;
    }

    @Override
    public void restoreEngineState(EngineSessionListener listener, GtpChannel channel, EngineState state) {
        String dkomi = (String) state.get("Dynkomi");
        // Nothing is sent when no value was saved or the saved value is empty.
        if (dkomi != null && dkomi.length() > 0) {
            channel.sendAsyncronous(false, listener, gtpCmd[1], new String[]{dkomi});
        }
    }
}
