package net.alromex.gtp.engine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alromex.engine.EngineInterface;
import net.alromex.engine.EngineMoveRequestInfo;
import net.alromex.engine.EngineMoveResponseInfo;
import net.alromex.engine.EngineSetRequestInfo;
import net.alromex.engine.MoveEstimate;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.GtpChannel;
import net.alromex.gtp.GtpProcessRunner;
import net.alromex.gtp.GtpRunner;
import net.alromex.gtp.GtpSocketRunner;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.board.BoardMove;

/**
 * Game session between game and Go engine with GTP protocol.
 * Uses Channel process or socket from engine parameter.
 * Delegates responses to AbstractGTPSession.
 */
public class GtpGameSession extends AbstractGtpSession implements EngineInterface {
    private static final Logger log = Logger.getLogger(GtpGameSession.class.getName());
    /**
     * Instance id used with starting of engine.
     */
    protected String instanceId = "";
    private GtpRunner runner;
    private GtpChannel gc;
    /**
     * If non-null, debug output file name is added to engine configuration.
     */
    protected String debugOutput;

    @Override
    public GtpChannel getChannel() {
        return gc;
    }

    /**
     * Start configured instance.
     */
    @SuppressWarnings("resource")
    public void startSession(final EngineInstance instance,
                             final OutputStream os,
                             final boolean closeStream) throws IOException {
        // Closing this writer closes os only when closeStream is set. Otherwise the stream stays
        // open for the caller.
        startSession(instance, os == null ? null : new PrintWriter(os) {
            public void close() {
                flush();
                if (closeStream && os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }, null);
    }

    /**
     * Start configured instance with debug output of commands.
     */
    public void startSession(EngineInstance instance, Writer debugWriter) throws IOException {
        startSession(instance, debugWriter, null);
    }

    /**
     * Start configured instance with debug output file.
     */
    public void startSession(EngineInstance instance, String debugFile) throws IOException {
        startSession(instance, null, debugFile);
    }

    /**
     * Start configured instance.
     */
    public void startSession(EngineInstance instance,
                             Writer debugWriter,
                             String debugFile) throws IOException {
        // Any running channel and runner are stopped before the new ones replace them.
        sessionStop();

        econf = instance.getConfig();

        // This must be set before createRunner, because the command line and start parameters read
        // debugOutput.
        debugOutput = debugFile;
        runner = createRunner(instance, debugWriter, instanceId);
        gc = new GtpChannel(runner.getInputStream(), runner.getOutputStream(), this);
        gc.startChannel();
    }

    /**
     * Stop engine session, reset all internal data.
     */
    public synchronized void sessionStop() {
        GtpChannel cc = getChannel();
        if (cc != null) {
            cc.stopChannel();
            gc = null;
        }
        if (runner != null) {
            runner.stopRunner();
            runner = null;
        }
    }

    /**
     * Restore state to new empty engine.
     */
    @Override
    public void sessionInit(Game game, Map<String, String> settings) throws IOException {
        setState(game, settings);
        initEngineState();
    }

    /**
     * Send engine-specific configuration by calling getConfig.
     *
     * @param instance engine instance to be configured
     * @param gc channel to connect (command needed)
     */
    public void configureEngine(EngineInstance instance, GtpChannel gc) throws IOException {
        // Only the first element of the configuration list is sent, as one config string.
        String cc = instance.getConfig(debugOutput).get(0);
        log.log(Level.FINE, "GTP config: {0}", cc);
        gc.sendConfigString(cc);
    }

    /**
     * Calculate command line string for starting engine.
     */
    public String[] getCommandLine(EngineInstance instance, String instanceId) {
        ArrayList<String> pars = new ArrayList<>();
        pars.add(instance.getEnginePath(instanceId));
        pars.addAll(instance.getStartParameters(debugOutput));
        return pars.toArray(new String[pars.size()]);
    }

    private String mergeArray(String[] cmd) {
        StringBuilder sb = new StringBuilder();
        for (String c : cmd) {
            sb.append(c).append(" ");
        }
        return sb.toString();
    }

    /**
     * Run external process or create socket with engine.
     */
    public GtpRunner createRunner(EngineInstance instance, Writer debugOut, String instanceId) throws IOException {
        EngineType type = instance.getType();
        if (debugOut != null) {
            debugOut.write("Start of debug\n");
        }
        switch (type) {
            case GTP_PROCESS: {
                GtpProcessRunner gtpRunner = new GtpProcessRunner(debugOut,
                        debugOutput != null ? new File(debugOutput) : null);
                String[] cmdLine = getCommandLine(instance, instanceId);
                log.log(Level.FINE, "Config: GTP_PROCESS: {0}", mergeArray(cmdLine));
                gtpRunner.startRunner(cmdLine);
                return gtpRunner;
            }
            case GTP_SOCKET: {
                GtpSocketRunner gtpRunner = new GtpSocketRunner();
                String hostAddr = instance.getEngineSocket();
                // The socket is given as host:port and split at the first colon. For example,
                // "localhost:5000" gives host "localhost" and port 5000. Without a colon,
                // substring throws StringIndexOutOfBoundsException, and a non-numeric port throws
                // NumberFormatException.
                int hend = hostAddr.indexOf(":");
                String host = hostAddr.substring(0, hend);
                int port = Integer.parseInt(hostAddr.substring(hend + 1));
                // Start parameters are joined with tabs, leaving a trailing tab.
                StringBuilder sb = new StringBuilder();
                for (String p : instance.getStartParameters(debugOutput)) {
                    sb.append(p).append("\t");
                }
                log.log(Level.FINE, "Config: GTP_SOCKET: {0}  {1}  {2}", new Object[]{host, port, sb});
                gtpRunner.startRunner(host, port, sb.toString());
                return gtpRunner;
            }
        }
        // Engine types without a case here return no runner.
        return null;
    }

    @Override
    public void gtpChannelClosed(int code) {
        // The game is notified first, and then the channel and runner are released.
        close(code);
        sessionStop();
    }

    @Override
    public void gtpChannelEmpty() {
        // ignore
    }

    @Override
    public boolean isEngineSetup() {
        return getChannel() != null;
    }

    /**
     * Receive client move and process.
     */
    @Override
    public void sessionSetMove(EngineSetRequestInfo move) throws IOException {
        opponentMove(move.getColor(), move.getPos(), move.getNro());
    }

    /**
     * Send request to engine to send next move.
     */
    @Override
    public void sessionMoveRequest(EngineMoveRequestInfo move) throws IOException {
        // Both state and tree are asked for, but they are requested only when the engine
        // configuration enables them.
        sendGenmove(move.getColor(), move.getNro(), true, true);
    }

    @Override
    public void sessionSetMoveRequest(EngineSetRequestInfo move,
                                      EngineMoveRequestInfo next) throws IOException {
        sessionSetMove(move);
        sessionMoveRequest(next);
    }

    /**
     * Send request to engine for game result.
     */
    @Override
    public void sessionResultRequest() throws IOException {
        sendResultRequest(null);
    }

    // game interface overrides
    /**
     * Notify computer-return to game.
     * Attached default treePositions, if treeData is present.
     */
    @Override
    public void computerPlay(EngineMoveResponseInfo state) {
        BoardMove engineMove = state.move;
        if (engineMove == null) {
            return;
        }

        // attach tree data to see in UI
        ArrayList<BoardPosition> pos = null;
        if (state.treeData != null) {
            // limit number of sent moves
            pos = new ArrayList<>(3);
            int maxVisit = 0;
            for (MoveEstimate e : state.treeData) {
                if (maxVisit == 0) {
                    maxVisit = e.visits;
                }
                // show paths with at least third of maxVisit
                if (e.visits < maxVisit / 3) {
                    break;
                }
                pos.add(e.pos);
                if (pos.size() >= 3) {
                    break;
                }
            }
        }
        state.hints = pos;

        // collect legal moves on empty points
        ArrayList<BoardPosition> legals = new ArrayList<>();
        for (int cx = 0; cx < board.getXSize(); cx++) {
            for (int cy = 0; cy < board.getYSize(); cy++) {
                if (board.getMoveColor(cx, cy) == 0) {
                    BoardPosition bp = BoardPosition.getPosition(cx, cy);
                    if (board.isLegalMove(bp)) {
                        legals.add(bp);
                    } else if (state.legal == null) {
                        state.legal = legals;
                    }

                }
            }
        }

        super.computerPlay(state);
    }
}
