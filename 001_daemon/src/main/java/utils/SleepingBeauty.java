package utils;

/**
 * Sleeps without making callers handle the interrupt; an interrupt ends the sleep early and is
 * kept on the thread.
 */
public class SleepingBeauty {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
