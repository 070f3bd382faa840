/*
 * Watches a CLI connection for heartbeats once a device session starts. A reader thread
 * deserialises DaemonData objects from the socket and records the time of each one that carries a
 * command. It stops on a message that is not a heartbeat, on a stream error, or when stop is set.
 * A watchdog thread checks once a second and gives up after more than 10 seconds without an
 * update. The two threads share the volatile stop flag, timestamp and last-read data. However the
 * watchdog ends, it removes the device's forwarding and closes the socket.
 */
package daemon;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class HeartBeatMonitor {

    private static Logger _log = Logger.getLogger(HeartBeatMonitor.class);

    private final ObjectInputStream inputStream;
    private final Socket socket;

    /**
     * Milliseconds without a heartbeat after which the session ends.
     */
    private static final int MAX_TIMEOUT = 10000;


    /**
     * Written by the reader and read by the watchdog; volatile so each thread sees the other's
     * updates.
     */
    private volatile Long lastTimeUpdate = null;
    /**
     * Starts true, so a monitor that was never started reads as stopped.
     */
    private volatile boolean stop = true;


    /**
     * Holds a heartbeat built from the udid until the reader replaces it with each object
     * received. Its id names the device in logs and during teardown.
     */
    private volatile DaemonData data = null;

    public void startMonitoring(String deviceType, String udid) {
        try {
            stop = false;
            // the start counts as the first heartbeat, so the device is known before any arrives
            lastTimeUpdate = System.currentTimeMillis();
            data = new DaemonData(udid, DaemonData.DaemonCommand.HEARTBEAT);
            // Both threads are built before either starts.
            Thread reader = startReaderThread(deviceType);
            Thread heartbeat = startHeartbeatThread(deviceType);
            reader.start();
            heartbeat.start();
        } catch (Exception ee) {
            _log.error("Data monitor error ", ee);
            stop = true;
        }

    }

    private Thread startHeartbeatThread(final String deviceType) {
        return new Thread("Heartbeat Monitor ") {
            @Override
            public void run() {
                try {
                    long dTime = 0;
                    // For example, a last update at 0 and a check at 10500 ms gives dTime 10500 >
                    // 10000, so the session stops. Because checks run once a second, a timeout is
                    // noticed up to a second late.
                    while (!stop) {
                        if (lastTimeUpdate != null) {
                            dTime = System.currentTimeMillis() - lastTimeUpdate;
                        }

                        if (lastTimeUpdate != null && dTime > MAX_TIMEOUT) {
                            _log.warn("Timeout on heartbeat for device " + data.getId());
                            stop = true;
                            return;
                        }
                        Thread.sleep(1000);
                    }
                } catch (Exception err) {
                    _log.warn("Stopped debugging device ", err);
                    stop = true;
                } finally {
                    // Runs on timeout, on error and when the reader set stop. Only this thread
                    // calls the teardown, so it happens once per monitor.
                    stopConnectionForDevice(deviceType);
                }
            }

        };
    }

    private void stopConnectionForDevice(String deviceType) {
        try {
            // For Android, the whole ADB forwarder stops when this is its last device; otherwise
            // only this device is removed. Every other device type goes to the iOS forwarder.
            if ("android".equalsIgnoreCase(deviceType)) {
                if (ADBForwarderHandler.getInstance().getState().getDevicesCount() == 1) {
                    ADBForwarderHandler.getInstance().stop();
                } else {
                    ADBForwarderHandler.getInstance().removeDevice(data.getId());
                }
            } else {
                IosNettyForwarder.getInstance().removeDevice(data.getId());
            }
            // whichever way the device went, the CLI's connection ends
            socket.close();
        } catch (IOException e) {
            _log.warn("Failed to close socket", e);
        }
    }

    private Thread startReaderThread(final String deviceType) {
        return new Thread("Reader thread") {
            @Override
            public void run() {
                try {
                    do {
                        // Blocks until the next object arrives. Replacing data means later
                        // teardown uses the id from the latest message.
                        data = (DaemonData) inputStream.readObject();
                        // A message with a null command does not refresh the timestamp, and it
                        // also ends the loop because null is not HEARTBEAT.
                        if (data.getCommand() == null) {
                            _log.warn("command is null");
                        } else {
                            lastTimeUpdate = System.currentTimeMillis();
                        }
                    }
                    while (!stop && data.getCommand() == DaemonData.DaemonCommand.HEARTBEAT);
                } catch (Exception err) {
                    _log.warn("Error reading daemon data ", err);
                    stop = true;
                } finally {
                    // Whenever reading ends for an iOS device, the whole iOS forwarder is stopped,
                    // apart from the watchdog's removal of the single device.
                    if ("ios".equalsIgnoreCase(deviceType)) {
                        IosNettyForwarder.getInstance().stop();
                    }
                }
            }
        };
    }

    public HeartBeatMonitor(Socket socket, ObjectInputStream inputStream) {
        this.socket = socket;
        this.inputStream = inputStream;
    }
}
