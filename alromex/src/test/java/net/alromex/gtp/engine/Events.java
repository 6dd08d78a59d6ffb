/*
 * Test listener that puts each session callback's argument into a blocking queue so a test can
 * wait for one kind of event. The next method polls with a 20-second timeout per item, discards
 * anything not of the requested type and fails the test once the queue stays empty that long.
 */
package net.alromex.gtp.engine;

import static org.junit.Assert.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alromex.engine.EngineExtraResponseInfo;
import net.alromex.engine.EngineMoveResponseInfo;
import net.alromex.engine.EngineResultInfo;
import net.alromex.engine.EngineSessionListener;

/**
 * Collects what a session reports; resignations and closings arrive as Integer arrays {kind, value}.
 */
class Events implements EngineSessionListener {
    static final int RESIGN = 1, CLOSED = 2;
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    <T> T next(Class<T> type) throws InterruptedException {
        for (Object o; (o = queue.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        // fail throws, so the null return below is unreachable and is there only because the
        // method must return a value.
        fail("no " + type.getSimpleName());
        return null;
    }

    public void engineMove(EngineMoveResponseInfo move) {
        queue.add(move);
    }

    public void engineResign(int color) {
        queue.add(new int[]{RESIGN, color});
    }

    public void engineScore(EngineResultInfo result) {
        queue.add(result);
    }

    public void engineOther(EngineExtraResponseInfo info) {
        queue.add(info);
    }

    public void engineClosed(int code) {
        queue.add(new int[]{CLOSED, code});
    }
}
