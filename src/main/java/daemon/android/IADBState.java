/*
 * Read and write view of the adb state: the devices, looked up by identifier and counted in total
 * or online, and the double forwarders, found by their end points, plus listeners for changes.
 */
package daemon.android;

/**
 * The devices and forwarders that the adb requests are answered from.
 */
public interface IADBState {
    Iterable<ARDevice> getDevices();

    ARDevice getOneDevice();

    int getDevicesCount();

    Iterable<DoubleForwarder> getDoubleForwarders();

    DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint ep);

    /**
     * Finds a forwarder by its device and remote end point, rather than by the local one.
     */
    DoubleForwarder findDoubleForwarder(ARDevice d, DoubleForwarder.EndPoint remoteEP);

    void removeDoubleForwarder(DoubleForwarder d);

    void removeAllDoubleForwarders();

    ARDevice getDevice(String identifier);

    void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote);

    boolean isDeviceOnline(String identifier);

    void addListener(ADBStateChange listener);

    void removeListener(ADBStateChange listener);

    int getOnlineDevicesCount();
}
