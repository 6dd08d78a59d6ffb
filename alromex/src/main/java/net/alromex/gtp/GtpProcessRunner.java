/*
 * Starts a GTP engine as a child process and gives its stdout and stdin to the base class as the
 * engine's streams. Its stderr goes to the debug file when one is given, and is discarded
 * otherwise.
 */
package net.alromex.gtp;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * GTP engine started as a process; its stderr goes to the debug file when one is given.
 */
public class GtpProcessRunner extends GtpRunner {
    private final Writer debugOut;
    private final File debugFile;
    private Process process;

    public GtpProcessRunner(Writer debugOut, File debugFile) {
        this.debugOut = debugOut;
        this.debugFile = debugFile;
    }

    public void startRunner(String[] cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectError(debugFile != null ? ProcessBuilder.Redirect.to(debugFile) : ProcessBuilder.Redirect.DISCARD);
        process = pb.start();
        setStreams(process.getInputStream(), process.getOutputStream(), debugOut);
    }

    @Override
    public void stopRunner() {
        if (process != null) {
            // Before startRunner has set process, stopping does nothing.
            process.destroy();
        }
    }
}
