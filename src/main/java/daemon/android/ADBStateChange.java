/*
 * Listener registered with IADBState.addListener, called on a state change.
 */
package daemon.android;

public interface ADBStateChange {
    void onStateChange();
}
