package net.alromex.gtp;

/**
 * How a GTP engine is reached: a started process, or a socket.
 */
public enum EngineType {
    GTP_PROCESS,
    GTP_SOCKET
}
