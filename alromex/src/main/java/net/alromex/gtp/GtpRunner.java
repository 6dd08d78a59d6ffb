/*
 * Holds the input and output streams that a subclass takes from its engine, set by setStreams.
 * With a debug writer, each chunk read and each chunk written is also copied to that writer as
 * UTF-8 text, so both directions appear in one log.
 */
package net.alromex.gtp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

/**
 * Streams of a running GTP engine. With a debug writer, the traffic both ways is copied to it.
 */
@Getter
public abstract class GtpRunner {
    private InputStream inputStream;
    private OutputStream outputStream;

    public abstract void stopRunner();

    protected void setStreams(InputStream in, OutputStream out, Writer debugOut) {
        if (debugOut == null) {
            inputStream = in;
            outputStream = out;
            return;
        }
        inputStream = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At end of stream n is -1, which debug skips because len is not positive.
                int n = super.read(b, off, len);
                debug(debugOut, b, off, n);
                return n;
            }
        };
        outputStream = new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the whole range in one call, because FilterOutputStream's own array write
                // forwards byte by byte.
                out.write(b, off, len);
                debug(debugOut, b, off, len);
            }
        };
    }

    private static void debug(Writer debugOut, byte[] b, int off, int len) {
        if (len <= 0) {
            return;
        }
        // Locking the writer keeps a chunk read on one thread from mixing with a chunk written on
        // another.
        synchronized (debugOut) {
            try {
                debugOut.write(new String(b, off, len, StandardCharsets.UTF_8));
                debugOut.flush();
            } catch (IOException e) {
                // debug copy is best effort
            }
        }
    }
}
