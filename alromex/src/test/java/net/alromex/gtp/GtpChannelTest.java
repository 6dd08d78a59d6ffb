/*
 * Tests GtpChannel's static conversions between GTP vertices, positions and colours, and how it
 * matches replies read from an input stream to the commands it sent. The second test queues three
 * commands before starting the channel, feeds a canned reply stream through an in-memory input,
 * captures what is written in an in-memory output, and waits on a latch that the listener releases
 * when the channel reports it is closed.
 */
package net.alromex.gtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.alromex.sgf.BoardPosition;

public class GtpChannelTest {

    @Test
    public void convertsVerticesBothWays() {
        // Columns skip I, so J is the ninth column (index 8) and row 19 is index 18; lower-case
        // letters are accepted, and I, row 0 and resign all give null.
        assertEquals(BoardPosition.getPosition(3, 3), GtpChannel.getPosition("d4"));
        assertEquals(BoardPosition.getPosition(8, 18), GtpChannel.getPosition("J19"));
        assertEquals(BoardPosition.PASS, GtpChannel.getPosition("PASS"));
        assertNull(GtpChannel.getPosition("I5"));
        assertNull(GtpChannel.getPosition("resign"));
        assertNull(GtpChannel.getPosition("A0"));
        assertEquals("J19", GtpChannel.getPosition(BoardPosition.getPosition(8, 18)));
        assertEquals("pass", GtpChannel.getPosition(BoardPosition.PASS));
        assertEquals(2, GtpChannel.getDecodeColor("White"));
        assertEquals("b", GtpChannel.getColorCoding(1));
    }

    @Test
    public void matchesMultiLineRepliesToCommandsInOrder() throws Exception {
        // Each reply ends at a blank line: the first has two data lines, the second is a bare
        // success with an id and the third is an error.
        String replies = "= D4 100 0.5\nE5 50 0.4\n\n=2\n\n? unknown command\n\n";
        List<GtpChannel.Response> got = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        GtpChannel gc = new GtpChannel(new ByteArrayInputStream(replies.getBytes(StandardCharsets.UTF_8)), sent,
                new GtpListener() {
                    public void gtpComputerResponse(GtpChannel.Response res) {
                        got.add(res);
                    }

                    public void gtpChannelClosed(int code) {
                        closed.countDown();
                    }

                    public void gtpChannelEmpty() {
                    }
                });
        gc.sendAsyncronous(true, null, "tree", new String[0]);
        gc.sendAsyncronous(false, null, "play", new String[]{"b", "D4"});
        gc.sendAsyncronous(false, null, "foo", new String[0]);
        gc.startChannel();
        // The input runs out after the third reply, which should close the channel; await gives up
        // after ten seconds either way.
        closed.await(10, TimeUnit.SECONDS);

        assertEquals("tree\nplay b D4\nfoo\n", sent.toString(StandardCharsets.UTF_8));
        assertEquals(3, got.size());
        GtpChannel.Response tree = got.get(0);
        assertEquals("tree", tree.getCommand().getCmd());
        assertEquals(2, tree.getDataLines());
        assertEquals("E5", tree.getDataParam(1, 0));
        assertEquals("0.4", tree.getDataParam(1, 2));
        assertNull(tree.getDataParam(1, 3));
        assertEquals("= D4 100 0.5\nE5 50 0.4", tree.toString());
        assertEquals("play b D4", got.get(1).getCommand().getProtocolMessage());
        assertNull(got.get(1).getDataParam(0, 0));
        assertEquals("unknown", got.get(2).getDataParam(0, 0));
    }
}
