package net.alromex.gtp;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * GTP engine listening on a socket.
 */
public class GtpSocketRunner extends GtpRunner {
    private Socket socket;

    /**
     * Connects, and sends the start parameters as the first line when they are not blank.
     */
    public void startRunner(String host, int port, String params) throws IOException {
        socket = new Socket(host, port);
        setStreams(socket.getInputStream(), socket.getOutputStream(), null);
        if (params != null && !params.isBlank()) {
            getOutputStream().write((params + "\n").getBytes(StandardCharsets.UTF_8));
            getOutputStream().flush();
        }
    }

    @Override
    public void stopRunner() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
