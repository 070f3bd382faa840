/*
 * Checked exception for a daemon that cannot be reached, keeping the underlying cause.
 */
package cli;

public class DaemonIsNotRunningException extends Exception {

    public DaemonIsNotRunningException(String message, Throwable cause) {
        super(message, cause);
    }
}
