/*
 * Unit tests for GroupBoard on a 9x9 board, covering capture, the insertion of a pass for a stone
 * out of turn, suicide and other illegal points, and ko. The play helper turns strings such as
 * "BA2" into moves: the first letter picks colour 1 for B and 2 for anything else, and the rest is
 * a GTP vertex read by GtpChannel. The color helper reads back the colour on a vertex, where 0
 * means empty.
 */
package net.alromex.engine.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.alromex.gtp.GtpChannel;
import net.alromex.sgf.BoardPosition;

public class GroupBoardTest {

    private static GroupBoard play(String... moves) {
        GroupBoard gb = new GroupBoard(9, 9);
        for (String m : moves) {
            gb.play(m.charAt(0) == 'B' ? 1 : 2, GtpChannel.getPosition(m.substring(1)));
        }
        return gb;
    }

    private static int color(GroupBoard gb, String vertex) {
        return gb.getMoveColor(gb.getIndex(GtpChannel.getPosition(vertex)));
    }

    @Test
    public void capturesGroupWithoutLiberties() {
        // White A1 and B1 have A2, B2 and C1 as liberties; Black already holds A2 and C1, so B2
        // takes the last one and both white stones are removed.
        GroupBoard gb = play("BA2", "WA1", "BC1", "WB1", "BB2");
        assertEquals(0, color(gb, "A1"));
        assertEquals(0, color(gb, "B1"));
        assertEquals(1, color(gb, "B2"));
        // a stone out of turn is preceded by a pass
        gb.play(1, GtpChannel.getPosition("J9"));
        // Five moves, the inserted pass and J9 make seven; counting history from 0, the pass sits
        // at index 5 and J9 at 6.
        assertEquals(7, gb.moves);
        assertEquals(BoardPosition.PASS, gb.getHistoryPosition(5));
    }

    @Test
    public void suicideIsIllegal() {
        GroupBoard gb = play("BA2", "WJ9", "BB1");
        assertFalse(gb.isLegalMove(GtpChannel.getPosition("A1")));
        assertTrue(gb.isLegalMove(BoardPosition.PASS));
        assertFalse(gb.getAllLegal().contains(GtpChannel.getPosition("A1")));
        // occupied points and points off the board are not legal either
        assertFalse(gb.isLegalMove(GtpChannel.getPosition("B1")));
        assertFalse(gb.isLegalMove(GtpChannel.getPosition("K1")));
        // filling the last liberty is legal where it captures
        gb = play("BA3", "WA2", "BB2", "WB1", "BC1", "WJ9");
        assertTrue(gb.isLegalMove(GtpChannel.getPosition("A1")));
    }

    @Test
    public void koForbidsImmediateRecapture() {
        // black E5 captures D5 and leaves a single stone in atari
        GroupBoard gb = play("BC5", "WD5", "BD6", "WE6", "BD4", "WE4", "BJ9", "WF5", "BE5");
        assertEquals(0, color(gb, "D5"));
        BoardPosition d5 = GtpChannel.getPosition("D5");
        assertFalse(gb.isLegalMove(d5));
        // One move by each side elsewhere lifts the ban, so D5 becomes legal again.
        gb.play(2, GtpChannel.getPosition("J1"));
        gb.play(1, GtpChannel.getPosition("J2"));
        assertTrue(gb.isLegalMove(d5));
    }
}
