package net.alromex.gtp.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.presets.EngineGtp;

/**
 * A preset to start, with the socket ("host:port") of a GTP_SOCKET engine.
 */
@Getter
public class EngineInstance {
    private final EngineGtp config;
    private final String engineSocket;

    public EngineInstance(EngineGtp config, String engineSocket) {
        this.config = config;
        this.engineSocket = engineSocket;
    }

    public EngineType getType() {
        return config.getVersion();
    }

    public String getEnginePath(String instanceId) {
        return config.getCmd()[0];
    }

    public List<String> getStartParameters(String debugOutput) {
        String[] cmd = config.getCmd();
        return new ArrayList<>(Arrays.asList(cmd).subList(1, cmd.length));
    }

    /**
     * @return list whose first string is the configuration, one command per line
     */
    public List<String> getConfig(String debugOutput) {
        return List.of(String.join("\n", config.getContents()));
    }
}
