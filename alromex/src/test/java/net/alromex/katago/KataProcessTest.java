/*
 * Tests KataProcess and KataUtils against the executable at ../stubs/katago, created as a
 * KataProcess before each test and terminated after it. A 9x9 board with Black C3 and White G7 is
 * the base position, and permitted holds A1 and J9 for the restricted searches. Replies come back
 * as RxJava streams keyed by request id, and tests block on them with ten-second timeouts. Request
 * building is checked field by field, and search and scoring results are checked against the
 * executable's fixed answers.
 */
package net.alromex.katago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.alromex.analysis.SearchAnalysis;
import net.alromex.engine.board.GroupBoard;
import net.alromex.gtp.GtpChannel;
import net.alromex.protocols.json.analysis.KatagoRequest;
import net.alromex.protocols.json.analysis.KatagoResponse;
import net.alromex.protocols.json.analysis.ScoreAreas;
import net.alromex.protocols.json.analysis.ScoreRequest;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.property.GameRule;

public class KataProcessTest {
    private KataProcess kata;
    private final GroupBoard gb = new GroupBoard(9, 9);
    private final Set<BoardPosition> permitted = Set.of(pos("A1"), pos("J9"));

    private static BoardPosition pos(String v) {
        return GtpChannel.getPosition(v);
    }

    @Before
    public void start() throws Exception {
        kata = new KataProcess(List.of(new File("../stubs/katago").getCanonicalPath()));
        gb.play(1, pos("C3"));
        gb.play(2, pos("G7"));
    }

    @After
    public void stop() {
        kata.terminate();
    }

    @Test
    public void analysisReportsArriveByIdAndComplete() throws Exception {
        kata.start();
        KatagoRequest req = KatagoRequest.createSearchRequest(gb, 20).reportDuringSearchEvery(0.1f).build();
        // With reports every 0.1 s the engine sends one interim reply and then the final one,
        // after which the stream completes and toList can return.
        List<KatagoResponse> replies = kata.doKatagoAnalysis(req).timeout(10, TimeUnit.SECONDS).toList().blockingGet();
        assertEquals(2, replies.size());
        assertTrue(replies.get(0).isDuringSearch());
        assertFalse(replies.get(1).isDuringSearch());
        assertEquals(req.getId(), replies.get(1).getId());
    }

    @Test
    public void errorStreamAndTermination() throws Exception {
        // The error stream is subscribed and connected before start so that the first stderr line
        // is not missed.
        var stderr = kata.getErrorStream().take(1).timeout(10, TimeUnit.SECONDS).replay();
        stderr.connect();
        kata.start();
        assertEquals("KataGo analysis stand-in started", stderr.blockingFirst());
        Thread waiter = new Thread(kata::waitTermination);
        waiter.start();
        // Waits until the waiter thread blocks inside waitTermination, so terminate is shown to
        // wake a real waiter.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        kata.terminate();
        waiter.join(10000);
        assertFalse(waiter.isAlive());
        kata.waitTermination();
    }

    @Test
    public void engineLineWithoutIdAndEarlyExit() throws Exception {
        // a general error without an id is dropped, and the engine goes on answering
        kata = new KataProcess(List.of("sh", "-c", "echo '{\"error\":\"no id\"}'; exec ../stubs/katago"));
        kata.start();
        KatagoRequest req = KatagoRequest.createSearchRequest(gb, 20).build();
        assertEquals(req.getId(), kata.doKatagoAnalysis(req).timeout(10, TimeUnit.SECONDS).blockingFirst().getId());
        kata.terminate();

        // an engine that exits without replying fails the waiting request
        kata = new KataProcess(List.of("sh", "-c", "read query"));
        kata.start();
        // The missing reply surfaces as an IOException on the request's stream.
        kata.doKatagoAnalysis(req).test().awaitDone(10, TimeUnit.SECONDS).assertError(IOException.class);
    }

    @Test
    public void closeRequestAndFuture() throws Exception {
        kata.start();
        // The loop polls up to 1000 times at 10 ms for responseSinks to drain after the close.
        kata.closeRequest("search-1");
        for (int ct = 0; ct < 1000 && !kata.responseSinks.isEmpty(); ct++) {
            Thread.sleep(10);
        }
        // the terminate reply came back under its own id
        assertTrue(kata.responseSinks.isEmpty());
        KatagoRequest req = KatagoRequest.createSearchRequest(gb, 20).reportDuringSearchEvery(0.1f).build();
        // The future completes with the first reply, which is the interim one.
        assertTrue(kata.doKatagoAnalysisFut(req).get(10, TimeUnit.SECONDS).isDuringSearch());
    }

    @Test
    public void createsSearchRequests() {
        // ROOT_WIDTH_WIDE shows up as wideRootNoise 0.12 and the last argument as maxTime 2.5,
        // while the rule name is lower-cased.
        KatagoRequest req = KataUtils.createAnalysisSearch(gb, new GameRule("Chinese"), KataUtils.ROOT_WIDTH_WIDE, 50,
                permitted, null, 2.5f).build();
        assertEquals("chinese", req.getRules());
        assertEquals(Map.of("wideRootNoise", 0.12f, "maxTime", 2.5f), req.getOverrideSettings());
        assertEquals(List.of(List.of("B", "C3"), List.of("W", "G7")), req.getMoves());
        assertEquals(2, req.getAvoidMoves().size());
        assertEquals("W", req.getAvoidMoves().get(1).getPlayer());
        assertEquals(1, req.getAvoidMoves().get(0).getUntilDepth());
        // Black's list holds 79 moves and leaves A1 out, applying only at depth 1; the second list
        // is White's.
        assertEquals(79, req.getAvoidMoves().get(0).getMoves().size());
        assertFalse(req.getAvoidMoves().get(0).getMoves().contains("A1"));

        assertEquals("japanese", KataUtils.createAnalysisSearch(gb, null, 0.06f, 5, null, null).build().getRules());
        // Zero visits for both searches gives no request, and an empty permitted set drops the
        // restricted search, leaving one.
        assertEquals(0, KataUtils.createAnalysisSearchPair(gb, null, 0, permitted, 0, null, null, true).size());
        assertEquals(1, KataUtils.createAnalysisSearchPair(gb, null, 10, Set.of(), 10, null, null, true).size());
        List<KatagoRequest> pair = KataUtils.createAnalysisSearchPair(gb, null, 10, permitted, 10, 0.5f, 2.5f, true);
        assertEquals(2, pair.size());
        // The first of the pair is the open search, asking for policy and avoiding nothing at
        // wideRootNoise 0.06; the second leaves policy unset and uses 0.12.
        assertTrue(pair.get(0).getIncludePolicy());
        assertNull(pair.get(0).getAvoidMoves());
        assertNull(pair.get(1).getIncludePolicy());
        assertEquals(Map.of("wideRootNoise", 0.06f, "maxTime", 2.5f), pair.get(0).getOverrideSettings());
        assertEquals(Map.of("wideRootNoise", 0.12f, "maxTime", 2.5f), pair.get(1).getOverrideSettings());
    }

    @Test
    public void searchesBoards() throws Exception {
        kata.start();
        KatagoRequest one = KataUtils.createAnalysisSearch(gb, null, 0.06f, 16, null, null).build();
        SearchAnalysis sa = KataUtils.searchBoard(kata, List.of(one), gb).blockingLast();
        assertEquals(16, sa.getRoot().getVisits());
        // 8, 4 and 2 visits; the move with 1 visit is below the floor
        assertEquals(3, sa.getMoves().size());
        // A1 comes from the open search, so it is not marked manual.
        assertFalse(sa.getMoves().get(pos("A1")).isManual());

        List<KatagoRequest> pair = KataUtils.createAnalysisSearchPair(gb, null, 16, permitted, 16, null, null, false);
        sa = KataUtils.searchBoard(kata, pair, gb).blockingLast();
        assertEquals(16, sa.getRoot().getVisits());
        assertFalse(sa.getMoves().get(pos("A1")).isManual());
        // J9, found through the restricted request, is marked manual, and its pv runs J9 then H9.
        assertTrue(sa.getMoves().get(pos("J9")).isManual());
        assertEquals(List.of(pos("J9"), pos("H9")), sa.getMoves().get(pos("J9")).getPv());

        GroupBoard other = new GroupBoard(gb);
        other.play(1, pos("E5"));
        KatagoRequest two = KataUtils.createAnalysisSearch(other, null, 0.06f, 16, null, null).build();
        List<SearchAnalysis> both = KataUtils.searchBoards(kata, Map.of(one, gb, two, other)).toList().blockingGet();
        assertEquals(2, both.size());
        // searchBoards emits one analysis per board, and Map.of gives no fixed order, so the check
        // needs only one root score of 1.
        assertTrue(both.stream().anyMatch(s -> s.getRoot().getEvaluation().getScore() == 1));
    }

    @Test
    public void scoresAreasFromOwnership() throws Exception {
        kata.start();
        ScoreAreas areas = KataUtils.scoreBoardArea(kata, new ScoreRequest(gb), 10).blockingFirst();
        // Points the engine's ownership gives to a side land in that side's area, while A9 belongs
        // to neither.
        assertTrue(areas.getBlack().containsAll(List.of(pos("C3"), pos("A1"), pos("D3"))));
        assertTrue(areas.getWhite().containsAll(List.of(pos("G7"), pos("J9"), pos("G6"))));
        assertFalse(areas.getBlack().contains(pos("A9")));
        assertFalse(areas.getWhite().contains(pos("A9")));
        // scoreBoard on the same request reports a score lead of exactly 0.
        assertEquals(0, KataUtils.scoreBoard(kata, new ScoreRequest(gb), 10).blockingFirst().getScoreLead(), 0);
    }
}
