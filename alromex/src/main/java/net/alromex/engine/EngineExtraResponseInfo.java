package net.alromex.engine;

import java.util.Map;

import lombok.Value;

/**
 * Engine reply that the session does not interpret.
 */
@Value
public class EngineExtraResponseInfo {
    boolean response;
    Map<String, String> values;
}
