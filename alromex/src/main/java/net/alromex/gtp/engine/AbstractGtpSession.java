package net.alromex.gtp.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alromex.engine.AbstractEngine;
import net.alromex.engine.EngineExtraResponseInfo;
import net.alromex.engine.EngineMoveResponseInfo;
import net.alromex.engine.EngineResultInfo;
import net.alromex.engine.EngineSessionListener;
import net.alromex.engine.EngineState;
import net.alromex.engine.MoveEstimate;
import net.alromex.engine.board.GroupBoard;
import net.alromex.engine.levels.AttemptGameState;
import net.alromex.gtp.GtpChannel;
import net.alromex.gtp.GtpListener;
import net.alromex.gtp.presets.EngineGtp;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.board.BoardMove;

/**
 * GTPSession functions and state.
 * <p/>
 * Started process is communicated IO with help of GTPChannel.
 */
public abstract class AbstractGtpSession extends AbstractEngine implements GtpListener {
    private final static Logger log = Logger.getLogger(AbstractGtpSession.class.getName());
    /**
     * Full response from GTP engine.
     * Used for storing command without response handling.
     */
    public static final String GTP_RESPONSE = "GtpSession.GTP_RESPONSE";
    /**
     * Last persisted engine state.
     */
    private EngineState savedState;
    /**
     * Set of last dead pieces.
     */
    private ArrayList<BoardPosition> dead;
    /**
     * Set of last seki pieces.
     */
    private ArrayList<BoardPosition> seki;
    /**
     * Next history-tree position, state and tree of engine.
     */
    private EngineMoveResponseInfo pendingMove;
    /**
     * Engine configuration with GTP-specific commands.
     */
    protected EngineGtp econf;

    /**
     * Engine channel used to communicate with Go engine.
     */
    public abstract GtpChannel getChannel();

    /**
     * Parse multi-line list of board positions
     * from response data lines.
     *
     * @param resp response with data lines
     * @return list of valid positions
     */
    private static ArrayList<BoardPosition> parsePositions(GtpChannel.Response resp) {
        ArrayList<BoardPosition> pos = new ArrayList<>();
        for (int ct = 0; ct < resp.getDataLines(); ct++) {
            // Parameters on each data line are read until the first null. Positions that are not
            // on the board are dropped, so an empty response gives an empty list.
            for (int cc = 0; ; cc++) {
                String p = resp.getDataParam(ct, cc);
                if (p == null) {
                    break;
                }
                BoardPosition pp = GtpChannel.getPosition(p);
                if (pp.isBoard()) {
                    pos.add(pp);
                }
            }
        }
        return pos;
    }

    @Override
    protected void initGameCurrentState(Game game) {
        // Reset first so that a game with no stored engine state does not restore the previous
        // game's state.
        savedState = null;

        String engineState = AttemptGameState.getLastEngineState(game);
        // A null or empty stored string leaves savedState null, and engineInitGameEnd then
        // restores nothing.
        if (engineState != null && engineState.length() != 0) {
            savedState = EngineMoveResponseInfo.parseStateString(engineState);
        }
    }

    @Override
    protected void engineInitGameStart(GroupBoard start, GroupBoard current) throws IOException {
        GtpChannel cc = getChannel();
        if (cc == null) {
            return;
        }
        // Only the X size is sent, because GTP's boardsize takes a single value and assumes a
        // square board.
        cc.sendAsyncronous(false, null, "boardsize", new String[]{Integer.toString(start.getXSize())});
        cc.sendAsyncronous(false, null, "clear_board", new String[0]);

        // send komi only if non-zero
        if (currentKomi != 0) {
            cc.sendAsyncronous(false, null, "komi", new String[]{Double.toString(currentKomi)});
        }

        // A timing support value of 0 disables sending time settings, even when time settings
        // exist.
        if (engineTimeSettings != null && econf.getTimingSupport() != 0) {
            // bit 2: engine understands KGS time settings
            if ((econf.getTimingSupport() & 2) != 0) {
                cc.sendAsyncronous(
                        false, null,
                        "kgs-time_settings",
                        engineTimeSettings.kgsTimeSettings());
            } else {
                cc.sendAsyncronous(
                        false, null,
                        "time_settings",
                        engineTimeSettings.gtpTimeSettings());
            }
        }
    }

    @Override
    protected void engineSendHandicap(Collection<BoardPosition> positions) throws IOException {
        GtpChannel cc = getChannel();
        if (cc == null) {
            return;
        }
        if (positions.isEmpty()) {
            return;
        }
        ArrayList<String> vec = new ArrayList<>();
        for (BoardPosition pos : positions) {
            vec.add(GtpChannel.getPosition(pos));
        }
        cc.sendAsyncronous(false, null, "set_free_handicap", vec.toArray(new String[vec.size()]));
    }

    @Override
    protected void engineSendMove(int col, BoardPosition pos) throws IOException {
        GtpChannel cc = getChannel();
        if (cc == null) {
            return;
        }
        cc.sendAsyncronous(false, null, "play",
                new String[]{
                        GtpChannel.getColorCoding(col),
                        GtpChannel.getPosition(pos)});
    }

    @Override
    protected void engineInitGameEnd(GroupBoard start, GroupBoard current) throws IOException {
        sendStateToEngine(null, savedState);
    }

    protected void initEngine() throws IOException {
        if (initEngineNeeded()) {
            initEngineState();
        }
    }

    @Override
    protected void opponentMove(int color, BoardPosition pos, int nro) throws IOException {
        // The engine is set up lazily on the first opponent move. isNextMove filters out moves
        // that are not the next one. lastMoveNro is recorded for the sync check in sendGenmove.
        initEngine();
        if (isNextMove(color, pos, nro)) {
            moveToBoard(color, pos);
            lastMoveNro = nro;
            engineSendMove(color, pos);
        }
    }

    @Override
    protected void computerMove(int color, BoardPosition pos, int nro) throws IOException {
        // engine should already be inited
        if (isNextMove(color, pos, nro)) {
            moveToBoard(color, pos);
            lastMoveNro = nro;
            engineSendMove(color, pos);

            // send computer response to game
            computerPlay(new EngineMoveResponseInfo(
                    new BoardMove(color, pos),
                    board.getAllLegal()));
        }
    }

    protected void sendEngineHandicapMoves() throws IOException {
        // find if we can send handicap (no second color)
        ArrayList<BoardPosition> black = new ArrayList<>();
        ArrayList<BoardPosition> white = new ArrayList<>();
        // Colour 1 is collected as black and colour 2 as white; points that are not on the board
        // are left out here.
        for (int ct = 0; ct < startBoard.moves; ct++) {
            int color = GroupBoard.getHistoryColor(ct);
            BoardPosition pos = startBoard.getHistoryPosition(ct);
            if (color == 1) {
                if (pos.isBoard()) {
                    black.add(pos);
                }
            } else if (color == 2) {
                if (pos.isBoard()) {
                    white.add(pos);
                }
            }
        }
        if (black.isEmpty() && white.isEmpty()) {
            // no handicap or moves
            return;
        }
        // Black stones alone are sent as a single set_free_handicap. If the start position has any
        // white stone, every start move is replayed as a play command instead, including those
        // that are not on the board.
        if (white.isEmpty()) {
            // opening handicap only
            engineSendHandicap(black);
        } else {
            // fallback, sending all moves one by one
            for (int ct = 0; ct < startBoard.moves; ct++) {
                int color = GroupBoard.getHistoryColor(ct);
                BoardPosition pos = startBoard.getHistoryPosition(ct);
                engineSendMove(color, pos);
            }
        }
    }

    protected void sendEngineMoves() throws IOException {
        // This replays only the moves made after the start position, taking them from the current
        // board's history.
        for (int ct = startBoard.moves; ct < board.moves; ct++) {
            int color = GroupBoard.getHistoryColor(ct);
            BoardPosition pos = board.getHistoryPosition(ct);
            engineSendMove(color, pos);
        }
    }

    public void initEngineState() throws IOException {
        // block engine init functions
        engineInitNeeded = false;
        engineInitGameStart(startBoard, board);
        sendEngineHandicapMoves();
        sendEngineMoves();
        engineInitGameEnd(startBoard, board);
    }

    /**
     * @param inx engine get/set persisting state configuration command index
     * @return command configured at that position
     */
    public String getEngineCommand(int inx) {
        return econf.getGtpCmd()[inx];
    }

    /**
     * Send engine command on channel, with monitoring and response processing.
     * Use default command from configuration.
     *
     * @param inx command index
     */
    public GtpChannel.Command sendEngineCommand(boolean sequence, EngineSessionListener listener,
                                                GtpChannel gc, int inx, String... args) {
        return gc.sendAsyncronous(sequence, listener, getEngineCommand(inx), args);
    }

    /**
     * Send engine command, with default command and no arguments.
     *
     * @param inx index of command
     */
    public GtpChannel.Command sendEngineCommand(boolean sequence, EngineSessionListener listener,
                                                GtpChannel gc, int inx) {
        return gc.sendAsyncronous(sequence, listener, getEngineCommand(inx), new String[0]);
    }

    /**
     * Request engine to send status and score of end game.
     * Sequence handling functions.
     */
    protected void sendResultRequest(EngineSessionListener listener) throws IOException {
        initEngine();

        GtpChannel cc = getChannel();
        if (cc == null) {
            return;
        }
        // The order matters here. The dead and seki responses fill the fields that the final_score
        // response then passes to the listener.
        cc.sendAsyncronous(true, listener, "final_status_list", new String[]{"dead"});
        cc.sendAsyncronous(true, listener, "final_status_list", new String[]{"seki"});
        cc.sendAsyncronous(true, listener, "final_score", new String[0]);
    }

    /**
     * Send part of request of next state and move-tree in sequence.
     */
    private void sendGetState(EngineSessionListener listener,
                              boolean doState, boolean doTree) throws IOException {
        GtpChannel cc = getChannel();
        if (doState) {
            // send non-sequence command if this is all; index 0 is the get-state command
            sendEngineCommand(!doTree, listener, cc, 0);
        }
        if (doTree) {
            // index 2 is the get-tree command
            sendEngineCommand(true, listener, cc, 2);
        }
    }

    /**
     * Send move-generation command with monitoring and
     * response processing.
     *
     * @param getState true, if recorded state is requested.
     *                 Default state request command should be set.
     * @param getTree  true, if recorded tree is requested.
     *                 Default tree request command should be set.
     */
    protected void sendMoveGeneration(String cmd,
                                      EngineSessionListener listener,
                                      int color, boolean getState, boolean getTree)
            throws IOException {
        initEngine();

        GtpChannel cc = getChannel();
        if (cc == null) {
            return;
        }
        // State or tree is requested only when the engine configuration enables it. The move
        // command itself ends the sequence only when nothing follows it.
        boolean doState = getState && econf.isSaveEngineState();
        boolean doTree = getTree && econf.isReadTree();
        cc.sendAsyncronous(!(doState | doTree), listener,
                cmd, new String[]{GtpChannel.getColorCoding(color)});
        sendGetState(listener, doState, doTree);
    }

    /**
     * Send move-generation command with monitoring and
     * response processing.
     *
     * @param nro      number to begin checking of move-synchronization.
     * @param getState true, if recorded state is requested.
     *                 Default state request command should be set.
     * @param getTree  true, if recorded tree is requested.
     *                 Default tree request command should be set.
     */
    public void sendGenmove(EngineSessionListener listener,
                            int color, int nro, boolean getState, boolean getTree)
            throws IOException {
        // A value of 0 for either number skips the check. Otherwise the request must be exactly
        // the next move: with lastMoveNro 12, nro must be 13, or an IOException is thrown.
        if (nro > 0 && lastMoveNro > 0 && lastMoveNro + 1 != nro) {
            throw new IOException("move generation out-of-sync (sendGenmove," + lastMoveNro + "," + nro + ")");
        }

        sendMoveGeneration("genmove", listener, color, getState, getTree);
    }

    /**
     * Send move-generation command and processing of response.
     *
     * @param nro  number to begin checking of move-synchronization.
     * @param getState true, if recorded state is requested.
     *                 Default state request command should be set.
     */
    public void sendGenmove(int color, int nro, boolean getState, boolean getTree) throws IOException {
        sendGenmove(null, color, nro, getState, getTree);
    }

    /**
     * Send move-generation command and processing of response.
     * Requests neither state nor tree of AI.
     */
    public void sendGenmove(int color) throws IOException {
        sendGenmove(color, 0, false, false);
    }

    /**
     * Send tree build.
     * Calls 'hactar_search' command currently.
     *
     * @param getState true, if recorded state is requested.
     *                 Default state request command should be set.
     * @param getTree  true, if recorded tree is requested.
     *                 Default tree request command should be set.
     */
    protected void sendBuildTree(EngineSessionListener listener,
                                 int color,
                                 boolean getState, boolean getTree) throws IOException {
        sendMoveGeneration("hactar_search", listener, color, getState, getTree);
    }

    /**
     * Send tree build.
     * Calls 'hactar_search' command currently.
     *
     * @param getState true, if recorded state is requested.
     *                 Default state request command should be set.
     * @param getTree  true, if recorded tree is requested.
     *                 Default tree request command should be set.
     */
    protected void sendBuildTree(int color,
                                 boolean getState, boolean getTree) throws IOException {
        sendBuildTree(null, color, getState, getTree);
    }

    /**
     * Send restored state to engine, if any.
     */
    public void sendStateToEngine(EngineSessionListener listener, EngineState state) {
        GtpChannel cc = getChannel();
        if (cc == null) {
            return;
        }
        // A null or empty state sends nothing.
        if (state == null || state.isEmpty()) {
            return;
        }

        econf.restoreEngineState(listener, cc, state);
    }

    /**
     * Receive response currently. Normally used by channel holder.
     */
    public void gtpComputerResponse(GtpChannel.Response res) {
        String txt = res.toString();
        // Only the first 50 characters of the response text are logged.
        txt = "GTP: " + res.getCommand().getProtocolMessage() + "->" +
                (txt.length() < 50 ? txt : txt.substring(0, 50) + "...");
        log.log(Level.FINEST, txt);

        boolean sendSequence = res.getCommand().isSendSequence();
        EngineSessionListener currentListener = res.getCommand().getListener();
        // A listener attached to the command takes precedence over the session listener.
        if (currentListener == null) {
            currentListener = getListener();
        }

        // find message type
        GtpChannel.Command cmd = res.getCommand();
        String ccmd = cmd.getCmd();
        String resPar1 = res.getDataParam(0, 0);
        if (ccmd.equals("genmove")) {
            int color = GtpChannel.getDecodeColor(res.getCommand().getPar()[0]);

            pendingMove = null;
            // A resignation, a position that cannot be parsed, and an illegal move are all
            // reported to the listener as a resignation of the colour asked to move.
            if (resPar1.equals("resign")) {
                if (currentListener != null) {
                    currentListener.engineResign(color);
                }
            } else {
                BoardPosition pos = GtpChannel.getPosition(resPar1);
                if (pos == null) {
                    logInvalidMove(resPar1);
                    if (currentListener != null) {
                        currentListener.engineResign(color);
                    }
                } else if (!board.isLegalMove(pos)) {
                    log.log(Level.WARNING,
                            "Invalid move {0} {1}",
                            new Object[]{cmd, cmd.getProtocolMessage()});
                    board.printBoard(System.err, pos);
                    logIllegalMove(pos);
                    if (currentListener != null) {
                        currentListener.engineResign(color);
                    }
                } else {
                    moveToBoard(color, pos);

                    // send next listener move if edit-move
                    pendingMove = new EngineMoveResponseInfo(
                            new BoardMove(color, pos),
                            board.getAllLegal());

                    // handle edit-move sequences
                    if (!pos.isBoard()) {
                        sendSequence = true;
                    }
                }
            }
        } else if (ccmd.equals("play")) {
            // opponent move, do nothing
        } else if (cmd.getCmd().equals("final_status_list")) {
            ArrayList<BoardPosition> pos = parsePositions(res);
            if (cmd.getPar()[0].equalsIgnoreCase("dead")) {
                dead = pos;
            } else if (cmd.getPar()[0].equalsIgnoreCase("seki")) {
                seki = pos;
            }
        } else if (cmd.getCmd().equals("final_score")) {
            // send scoring response to game
            if (currentListener != null) {
                currentListener.engineScore(new EngineResultInfo(resPar1, dead, seki));
            }
        } else if (ccmd.equals("showboard")) {
            System.err.println("board:\n" + res.toString());
        } else if (ccmd.equals("hactar_search")) {
            // The colour is taken from the command's first parameter. The result is held until the
            // sequence ends, and no legality check is made.
            int color = GtpChannel.getDecodeColor(res.getCommand().getPar()[0]);
            // reset partial results, before continue
            pendingMove = null;
            BoardPosition pos = GtpChannel.getPosition(resPar1);
            pendingMove = new EngineMoveResponseInfo(new BoardMove(color, pos));
        } else if (ccmd.equals(getEngineCommand(0))) {
            if (pendingMove != null) {
                // A state response is attached only to a move that is still pending. Without one,
                // the response is dropped.
                pendingMove.lastState = econf.parseState(res);
            }
        } else if (ccmd.equals(getEngineCommand(1))) {
            // ignore responses
        } else if (ccmd.equals(getEngineCommand(2))) {
            if (pendingMove != null) {
                // sort move-tree by visits
                SortedSet<MoveEstimate> tree = new TreeSet<>(new Comparator<MoveEstimate>() {
                    @Override
                    public int compare(MoveEstimate o1, MoveEstimate o2) {
                        if (o1.visits < o2.visits) {
                            return 1;
                        } else if (o1.visits > o2.visits) {
                            return -1;
                        } else {
                            if (o1.pos.getPackedPosition() > o2.pos.getPackedPosition()) {
                                return -1;
                            } else if (o1.pos.getPackedPosition() < o2.pos.getPackedPosition()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                });
                for (int ct = 0; ct < res.getDataLines(); ct++) {
                    String ptxt = res.getDataParam(ct, 0);
                    // Lines with no position, with a missing visits or winrate column, or with
                    // numbers that do not parse are skipped rather than failing the whole tree.
                    if (ptxt == null || ptxt.length() <= 0) {
                        continue;
                    }
                    try {
                        String visits = res.getDataParam(ct, 1);
                        String winrate = res.getDataParam(ct, 2);
                        if (visits != null && winrate != null) {
                            BoardPosition pos = GtpChannel.getPosition(ptxt);
                            tree.add(new MoveEstimate(pos, Integer.parseInt(visits), Float.parseFloat(winrate)));
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
                pendingMove.treeData = tree;
            }
        } else if (!noResponseCommands.contains(ccmd)) {
            // notify about response
            if (currentListener != null) {
                Map<String, String> ext = new HashMap<>();
                ext.put(GTP_RESPONSE, res.toString());
                currentListener.engineOther(
                        new EngineExtraResponseInfo(true, ext));
            }
        }

        // The pending move is reported once and then cleared, so a later response in the same
        // sequence cannot report it again.
        if (sendSequence) {
            if (pendingMove != null) {
                // send computer response to game
                computerPlay(pendingMove);
                pendingMove = null;
            }
        }
    }

    /**
     * Set-up commands whose responses are not passed on.
     * Other commands not handled above fire engineOther with the raw response.
     */
    private Set<String> noResponseCommands = new HashSet<>(Arrays.asList(
            "boardsize",
            "clear_board",
            "komi",
            // GTP time settings support
            "kgs-time_settings",
            "time_settings",
            "set_free_handicap"));

    protected void logInvalidMove(String resPar1) {
        log.log(Level.WARNING, "Invalid move from engine ({0}), resigning.", resPar1);
    }

    protected void logIllegalMove(BoardPosition pos) {
        int inx = board.getIndex(pos);
        int color = board.getMoveColor(inx);
        boolean valid = board.isValidMove(inx);
        boolean legal = board.isLegalMove(inx);
        log.log(Level.SEVERE, "Illegal move from engine ({0}), {1} {2} {3} resigning.", new Object[]{pos, valid, legal, color});
    }

}
