/*
 * Iterator over a queue that another thread fills through put; next blocks until a message
 * arrives.
 */
package daemon.android;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Messages put by another thread; next() waits until one is there.
 */
public class TBlockingMessageIterator implements Iterator<TFMessage> {

    private final BlockingQueue<TFMessage> queue = new LinkedBlockingQueue<>();

    protected void put(TFMessage message) {
        queue.add(message);
    }

    protected boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean hasNext() {
        // Reports only what is queued at this moment, so it can be false before the producer has
        // put its messages.
        return !isEmpty();
    }

    @Override
    public TFMessage next() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then fails, since next has no message to return.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a message", e);
        }
    }
}
