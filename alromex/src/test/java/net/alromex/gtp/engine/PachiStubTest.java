/*
 * Tests GtpGameSession against the executable at ../stubs/pachi, wrapped in an EnginePachi preset
 * whose last array lists dynkomi, set_dynkomi and tree. The start helper opens a session, attaches
 * the Events listener, initialises the game and asks Black for a move, returning the first move
 * reply. The tests cover saving engine state on a node and restoring it in a new session, reading
 * the search tree into hints, building a tree for one move, rule name formatting, and resignation
 * after an illegal engine move.
 */
package net.alromex.gtp.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import net.alromex.engine.EngineMoveRequestInfo;
import net.alromex.engine.EngineMoveResponseInfo;
import net.alromex.engine.EngineSetRequestInfo;
import net.alromex.engine.MoveEstimate;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.presets.EnginePachi;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.GameRule;

public class PachiStubTest {
    private final Events events = new Events();
    private final GtpGameSession session = new GtpGameSession();

    private static EnginePachi preset() throws Exception {
        return new EnginePachi(EngineType.GTP_PROCESS, "Pachi",
                new String[]{new File("../stubs/pachi").getCanonicalPath()}, new String[0],
                new String[]{"dynkomi", "set_dynkomi", "tree"});
    }

    private EngineMoveResponseInfo start(Game game, StringWriter debug) throws Exception {
        session.startSession(new EngineInstance(preset(), null), debug);
        session.setListener(events);
        session.sessionInit(game, Map.of());
        session.sessionMoveRequest(new EngineMoveRequestInfo(1, 1));
        return events.next(EngineMoveResponseInfo.class);
    }

    @After
    public void stop() {
        session.sessionStop();
    }

    @Test
    public void savesAndRestoresEngineState() throws Exception {
        Game game = new Game(9);
        game.setKomi(0.5);
        EngineMoveResponseInfo r = start(game, null);
        assertEquals("0.5", r.lastState.get("Dynkomi"));
        Node n = game.addMove(game.getRoot().getNodeAt(0), r.move);
        // The state map's string form is stored on the engine's node so that a later session on
        // this game can restore it.
        n.setEngineState(r.lastState.toString());

        StringWriter debug = new StringWriter();
        // A fresh session on the same game must send set_dynkomi with the saved value before
        // White's move is generated.
        session.startSession(new EngineInstance(preset(), null), debug);
        session.sessionInit(game, Map.of());
        session.sessionMoveRequest(new EngineMoveRequestInfo(2, 0));
        events.next(EngineMoveResponseInfo.class);
        assertTrue(debug.toString().contains("set_dynkomi 0.5\n"));
    }

    @Test
    public void readsMoveTreeIntoHints() throws Exception {
        EngineMoveResponseInfo r = start(new Game(9), null);
        ArrayList<MoveEstimate> tree = new ArrayList<>(r.treeData);
        assertEquals(5, tree.size());
        assertEquals(100, tree.get(0).visits);
        assertEquals(20, tree.get(4).visits);
        // candidates with at least a third of the top visits, three at most
        assertEquals(3, r.hints.size());
        assertEquals(tree.get(0).pos, r.hints.get(0));
        assertEquals(tree.get(2).pos, r.hints.get(2));
    }

    @Test
    public void buildTreeReportsItsMove() throws Exception {
        start(new Game(9), null);
        // sendBuildTree reports through the listener it is given, and the executable answers E4
        // for White.
        session.sendBuildTree(events, 2, false, false);
        EngineMoveResponseInfo r = events.next(EngineMoveResponseInfo.class);
        assertEquals(2, r.move.getColor());
        assertEquals("E4", r.move.getPosition().toString());
    }

    @Test
    public void formatsRules() throws Exception {
        // "nz" is mapped to new_zealand, Japanese keeps its spelling and a null rule gives null.
        assertEquals("new_zealand", preset().formatRules(new GameRule("nz")));
        assertEquals("Japanese", preset().formatRules(new GameRule("Japanese")));
        assertNull(preset().formatRules(null));
    }

    @Test
    public void illegalEngineMoveResigns() throws Exception {
        start(new Game(9), null);
        session.sessionSetMove(new EngineSetRequestInfo(2, GnuGoSessionTest.pos("A1"), 0));
        // clear_board goes straight to the channel, leaving the engine's board out of step with
        // the session's; the engine's next move then comes back as a resignation by Black.
        session.getChannel().sendAsyncronous(false, null, "clear_board", new String[0]);
        session.sessionMoveRequest(new EngineMoveRequestInfo(1, 0));
        assertArrayEquals(new int[]{Events.RESIGN, 1}, events.next(int[].class));
    }
}
