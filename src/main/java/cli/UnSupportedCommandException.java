/*
 * Checked exception with no message, thrown when UnSupportedCommand runs.
 */
package cli;

public class UnSupportedCommandException extends Exception {
}
