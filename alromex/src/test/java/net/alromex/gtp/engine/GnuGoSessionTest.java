/*
 * Integration tests that drive GtpGameSession against a GNU Go binary at a fixed path, either as a
 * child process or over a TCP socket. Each test starts the session from an EngineInstance wrapping
 * an EnginePachi preset with GNU Go's GTP command line, attaches the shared Events listener,
 * initialises the session with a Game and an options map, then asks for a move or a result and
 * waits on Events for the answer. Sent commands are checked through a debug writer or log file.
 * After each test the session is stopped and any listening process destroyed.
 */
package net.alromex.gtp.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import net.alromex.engine.EngineExtraResponseInfo;
import net.alromex.engine.EngineMoveRequestInfo;
import net.alromex.engine.EngineMoveResponseInfo;
import net.alromex.engine.EngineResultInfo;
import net.alromex.engine.EngineSetRequestInfo;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.GtpChannel;
import net.alromex.gtp.presets.EngineGtp;
import net.alromex.gtp.presets.EnginePachi;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.board.BoardMove;

public class GnuGoSessionTest {
    static final String GNUGO = "/usr/games/gnugo";
    private final Events events = new Events();
    private final GtpGameSession session = new GtpGameSession();
    /**
     * GNU Go started in listening mode by the socket test; it stays null in the other tests, so
     * stop skips it.
     */
    private Process listening;

    static BoardPosition pos(String vertex) {
        return GtpChannel.getPosition(vertex);
    }

    /**
     * socket is the engine address, null for process engines; contents are commands sent on
     * configuration, and the debug test's {"name", "", "version"} yields two replies, so the blank
     * entry gives none.
     */
    private EngineInstance instance(EngineType type, String socket, String[] contents) {
        return new EngineInstance(new EnginePachi(type, "GNU Go",
                new String[]{GNUGO, "--mode", "gtp"}, contents, new String[3]), socket);
    }

    @After
    public void stop() {
        session.sessionStop();
        if (listening != null) {
            listening.destroy();
        }
    }

    /**
     * Plays Black's move and returns the engine's answer, checked to be a legal white move.
     */
    private EngineMoveResponseInfo playE5(Game game) throws Exception {
        session.setListener(events);
        session.sessionInit(game, Map.of());
        // Move number for Black: the move count of the board at the last node of the root line
        // plus one, so White is asked for the number after it.
        int nro = game.getBoard(game.getRoot().getNodeAt(game.getRoot().getChildCount() - 1)).moves + 1;
        session.sessionSetMoveRequest(new EngineSetRequestInfo(1, pos("E5"), nro), new EngineMoveRequestInfo(2, nro + 1));
        EngineMoveResponseInfo r = events.next(EngineMoveResponseInfo.class);
        assertEquals(2, r.move.getColor());
        assertTrue(r.move.getPosition().isBoard());
        // the session's board holds both stones: neither point is legal any more
        assertFalse(r.legal.contains(r.move.getPosition()));
        assertFalse(r.legal.contains(pos("E5")));
        // The 81 points of the 9x9 board minus the two stones now placed leave 79 legal moves.
        assertEquals(81 - 2, r.legal.size());
        return r;
    }

    @Test
    public void playsThroughProcess() throws Exception {
        session.startSession(instance(EngineType.GTP_PROCESS, null, new String[0]), (StringWriter) null);
        playE5(new Game(9));
    }

    @Test
    public void playsThroughSocket() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, which is released at once so GNU Go
        // can listen on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        listening = new ProcessBuilder(GNUGO, "--mode", "gtp", "--gtp-listen", Integer.toString(port)).start();
        EngineInstance instance = new EngineInstance(new EnginePachi(EngineType.GTP_SOCKET, "GNU Go",
                new String[]{GNUGO}, new String[0], new String[3]), "localhost:" + port);
        // GNU Go needs time to open its port, so refused connections are retried every 100 ms and
        // rethrown once more than 100 tries have failed; the loop ends when the session has a
        // channel.
        for (int tries = 0; session.getChannel() == null; tries++) {
            try {
                session.startSession(instance, (StringWriter) null);
            } catch (ConnectException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        playE5(new Game(9));
    }

    @Test
    public void sendsSetUpOfExistingGame() throws Exception {
        Game game = new Game(9);
        game.setKomi(5.5);
        // Two black setup stones with a white move after them: the session is expected to send the
        // stones as free handicap and replay C7 as a play command.
        game.getSetup().add(new BoardMove(1, pos("C3")));
        game.getSetup().add(new BoardMove(1, pos("G7")));
        game.addMove(game.getRoot().getNodeAt(0), new BoardMove(2, pos("C7")));
        StringWriter debug = new StringWriter();
        session.startSession(instance(EngineType.GTP_PROCESS, null, new String[0]), debug);
        session.setListener(events);
        // With the preset's own timing support the "time" option goes out as kgs-time_settings
        // canadian; the override below returning 1 switches it to plain time_settings.
        session.sessionInit(game, Map.of("time", "600 30 5"));
        session.sessionMoveRequest(new EngineMoveRequestInfo(1, 0));
        events.next(EngineMoveResponseInfo.class);
        String traffic = debug.toString();
        for (String cmd : new String[]{"boardsize 9", "clear_board", "komi 5.5", "kgs-time_settings canadian 600 30 5",
                "set_free_handicap C3 G7", "play w C7", "genmove b"}) {
            assertTrue(cmd, traffic.contains(cmd + "\n"));
        }

        // a white stone in the start position: every start move is replayed, and plain time settings
        game = new Game(9);
        game.getSetup().add(new BoardMove(1, pos("C3")));
        game.getSetup().add(new BoardMove(2, pos("G7")));
        debug = new StringWriter();
        EngineGtp plainTime = new EnginePachi(EngineType.GTP_PROCESS, "GNU Go", new String[]{GNUGO, "--mode", "gtp"},
                new String[0], new String[3]) {
            @Override
            public int getTimingSupport() {
                return 1;
            }
        };
        // Starting again on the same session keeps the listener set above, since setListener is
        // not called a second time.
        session.startSession(new EngineInstance(plainTime, null), debug);
        session.sessionInit(game, Map.of("time", "600 30 5"));
        session.sessionMoveRequest(new EngineMoveRequestInfo(1, 0));
        events.next(EngineMoveResponseInfo.class);
        traffic = debug.toString();
        for (String cmd : new String[]{"time_settings 600 30 5", "play b C3", "play w G7"}) {
            assertTrue(cmd, traffic.contains(cmd + "\n"));
        }
        assertFalse(traffic.contains("set_free_handicap"));
        // Komi was never set on this game, and the traffic must hold no komi command at all.
        assertFalse(traffic.contains("komi"));
    }

    @Test
    public void reportsFinalScore() throws Exception {
        Game game = new Game(9);
        game.setKomi(0.5);
        // a black wall on column D with a lone white stone behind it
        for (int y = 1; y <= 9; y++) {
            game.getSetup().add(new BoardMove(1, pos("D" + y)));
            game.getSetup().add(new BoardMove(2, pos("F" + y)));
        }
        // White B5 sits alone on Black's side of the wall and is expected back as the only dead
        // stone.
        game.getSetup().add(new BoardMove(2, pos("B5")));
        session.startSession(instance(EngineType.GTP_PROCESS, null, new String[0]), (StringWriter) null);
        session.setListener(events);
        session.sessionInit(game, Map.of());
        session.sessionResultRequest();
        EngineResultInfo r = events.next(EngineResultInfo.class);
        assertEquals("B+0.5", r.getScore());
        assertEquals(1, r.getDead().size());
        assertEquals(pos("B5"), r.getDead().get(0));
        // Only the presence of the seki list is checked, not its content.
        assertNotNull(r.getSeki());
    }

    @Test
    public void debugOutputOtherRepliesAndClosing() throws Exception {
        File debugFile = File.createTempFile("gtp", ".log");
        // The temporary file is deleted so the test can see that startSession creates the debug
        // log at that path.
        assertTrue(debugFile.delete());
        EngineInstance instance = instance(EngineType.GTP_PROCESS, null, new String[]{"name", "", "version"});
        session.startSession(instance, debugFile.getPath());
        session.setListener(events);
        session.configureEngine(instance, session.getChannel());
        EngineExtraResponseInfo name = events.next(EngineExtraResponseInfo.class);
        // Values stored under GTP_RESPONSE keep the "= " success prefix of the reply.
        assertEquals("= GNU Go", name.getValues().get(AbstractGtpSession.GTP_RESPONSE));
        assertTrue(events.next(EngineExtraResponseInfo.class).getValues().get(AbstractGtpSession.GTP_RESPONSE).startsWith("= 3."));
        assertTrue(debugFile.exists());
        debugFile.delete();

        // quit makes GNU Go exit, and the session reports the closing with code 0.
        session.getChannel().sendAsyncronous(false, null, "quit", new String[0]);
        assertArrayEquals(new int[]{Events.CLOSED, 0}, events.next(int[].class));
    }

    @Test
    public void genmoveOutOfSyncFails() throws Exception {
        // No startSession precedes these calls; the session is only initialised with an empty
        // game.
        session.sessionInit(new Game(9), Map.of());
        session.sessionSetMove(new EngineSetRequestInfo(1, pos("E5"), 1));
        try {
            // After Black's move 1, White's move is number 2, so asking for 3 raises an
            // out-of-sync IOException while 2 is accepted.
            session.sendGenmove(2, 3, false, false);
            fail("out of sync");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("out-of-sync"));
        }
        session.sendGenmove(2, 2, false, false);
    }
}
