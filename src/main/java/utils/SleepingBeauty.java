package utils;

/**
 * Sleeps without making callers handle the interrupt; an interrupt ends the sleep early and is
 * swallowed.
 */
public class SleepingBeauty {

    /**
     * A negative ms makes Thread.sleep throw IllegalArgumentException, which is not caught.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // swallowed: callers loop on their own conditions
        }
    }
}
