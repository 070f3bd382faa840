/*
 * Device lifecycle states; devicePlist uses their names as the MessageType value.
 */
package daemon.ios.forwarder;

public enum RIDDeviceState {
    Attached,
    Detached,
    Paired
}
