package net.alromex.gtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import net.alromex.engine.EngineSessionListener;
import net.alromex.sgf.BoardPosition;

/**
 * GTP connection: commands are written at once, and a reader thread hands each reply to the
 * listener together with the command it answers, in the order they were sent.
 */
public class GtpChannel {
    private static final Logger log = Logger.getLogger(GtpChannel.class.getName());

    private final BufferedReader in;
    private final Writer out;
    private final GtpListener listener;
    private final Queue<Command> pending = new ConcurrentLinkedQueue<>();
    private volatile boolean running;

    /**
     * Command sent on the channel.
     */
    @Getter
    public static class Command {
        private final boolean sendSequence;
        private final EngineSessionListener listener;
        private final String cmd;
        private final String[] par;

        Command(boolean sendSequence, EngineSessionListener listener, String cmd, String[] par) {
            this.sendSequence = sendSequence;
            this.listener = listener;
            this.cmd = cmd;
            this.par = par;
        }

        /**
         * @return the line sent, without its newline
         */
        public String getProtocolMessage() {
            StringBuilder sb = new StringBuilder(cmd);
            for (String p : par) {
                sb.append(' ').append(p);
            }
            return sb.toString();
        }
    }

    /**
     * Reply to a command: its data lines are the first line without "=" or "?", and the lines
     * after it.
     */
    public static class Response {
        @Getter
        private final Command command;
        private final List<String> lines;
        private final String text;

        Response(Command command, List<String> reply) {
            this.command = command;
            this.text = String.join("\n", reply);
            lines = new ArrayList<>(reply);
            // drop the status character and the optional command id
            lines.set(0, reply.get(0).substring(1).replaceFirst("^\\d*\\s?", ""));
        }

        public int getDataLines() {
            return lines.size();
        }

        /**
         * @return word i of data line, null past the end
         */
        public String getDataParam(int line, int i) {
            String l = lines.get(line).trim();
            String[] words = l.isEmpty() ? new String[0] : l.split("\\s+");
            return i < words.length ? words[i] : null;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public GtpChannel(InputStream is, OutputStream os, GtpListener listener) {
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        this.listener = listener;
    }

    public void startChannel() {
        running = true;
        Thread reader = new Thread(this::readReplies, "gtp-channel");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Stops reporting; the reader ends with its stream.
     */
    public void stopChannel() {
        running = false;
    }

    private void readReplies() {
        int code = 0;
        try {
            List<String> reply = new ArrayList<>();
            for (String line = in.readLine(); line != null && running; line = in.readLine()) {
                if (!line.isBlank()) {
                    if (!reply.isEmpty() || line.startsWith("=") || line.startsWith("?")) {
                        reply.add(line);
                    }
                } else if (!reply.isEmpty()) {
                    deliver(reply);
                    reply = new ArrayList<>();
                }
            }
        } catch (IOException e) {
            log.log(Level.FINE, "GTP channel read failed", e);
            code = 1;
        }
        if (running) {
            running = false;
            listener.gtpChannelClosed(code);
        }
    }

    private void deliver(List<String> reply) {
        Command c = pending.poll();
        if (c == null) {
            log.log(Level.WARNING, "GTP reply without command: {0}", reply);
            return;
        }
        listener.gtpComputerResponse(new Response(c, reply));
        if (pending.isEmpty()) {
            listener.gtpChannelEmpty();
        }
    }

    /**
     * Writes "cmd par…" at once; its reply reaches the listener later.
     *
     * @param sequence true, when the reply ends a sequence of commands
     */
    public Command sendAsyncronous(boolean sequence, EngineSessionListener listener, String cmd, String[] par) {
        Command c = new Command(sequence, listener, cmd, par);
        synchronized (out) {
            pending.add(c);
            try {
                out.write(c.getProtocolMessage() + "\n");
                out.flush();
            } catch (IOException e) {
                pending.remove(c);
                log.log(Level.WARNING, "GTP write failed: " + c.getProtocolMessage(), e);
            }
        }
        return c;
    }

    /**
     * Sends each non-blank line as a command.
     */
    public void sendConfigString(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                String[] par = new String[words.length - 1];
                System.arraycopy(words, 1, par, 0, par.length);
                sendAsyncronous(false, null, words[0], par);
            }
        }
    }

    /**
     * @return position of a GTP vertex or pass in any case, null when it is neither
     */
    public static BoardPosition getPosition(String vertex) {
        String v = vertex.trim().toUpperCase(Locale.ROOT);
        if (v.equals("PASS")) {
            return BoardPosition.PASS;
        }
        if (v.length() < 2 || BoardPosition.LETTERS.indexOf(v.charAt(0)) < 0 || !v.substring(1).matches("[1-9]\\d*")) {
            return null;
        }
        return BoardPosition.getPosition(BoardPosition.LETTERS.indexOf(v.charAt(0)), Integer.parseInt(v.substring(1)) - 1);
    }

    public static String getPosition(BoardPosition pos) {
        return pos.toString();
    }

    public static String getColorCoding(int color) {
        return color == 1 ? "b" : "w";
    }

    /**
     * @return 1 for "b" or "black", 2 for "w" or "white", in any case; else 0
     */
    public static int getDecodeColor(String color) {
        String c = color.toLowerCase(Locale.ROOT);
        return c.startsWith("b") ? 1 : c.startsWith("w") ? 2 : 0;
    }
}
