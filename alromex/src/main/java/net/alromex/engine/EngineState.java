package net.alromex.engine;

import java.util.HashMap;

/**
 * Engine's own state, saved with its move and restored to a new session.
 */
public class EngineState extends HashMap<String, Object> {
}
