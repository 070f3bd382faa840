package utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread with the prefix and a running number, e.g. "ios-rid-1".
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    /**
     * incrementAndGet makes numbering start at 1, and no number repeats across threads.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + count.incrementAndGet());
        // Daemon threads never keep the JVM from exiting.
        t.setDaemon(true);
        return t;
    }
}
