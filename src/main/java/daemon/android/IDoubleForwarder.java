package daemon.android;

/**
 * Forwards a local end point to an end point on a device.
 */
public interface IDoubleForwarder<T, V> {

    /**
     * A type and a value, joined as type:value in adb forward specs, as in tcp:5555.
     */
    interface IEndPoint<T, V> {
        T getType();

        V getValue();
    }

    void start();

    void stop();

    IEndPoint<T, V> getLocalEndPoint();

    IEndPoint<T, V> getRemoteEndPoint();

    String getDeviceSerial();
}
