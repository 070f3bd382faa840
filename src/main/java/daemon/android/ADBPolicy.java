package daemon.android;

import java.util.Iterator;

/**
 * Answers one raw request against the state, as the messages to send back.
 */
public interface ADBPolicy<R, S, M> {
    /**
     * Each call answers one raw request against the given state; the returned iterator supplies
     * the messages to send back.
     */
    Iterator<M> execute(R raw, S state);
}
