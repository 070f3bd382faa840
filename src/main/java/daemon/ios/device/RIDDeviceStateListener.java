package daemon.ios.device;

import daemon.ios.forwarder.RIDDeviceState;

/**
 * Callback told of a device and the state it moved to.
 */
public interface RIDDeviceStateListener {
    void deviceStateChanged(RIDDevice device, RIDDeviceState state);
}
