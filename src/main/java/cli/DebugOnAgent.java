/*
 * Runs one remote debugging session for one device by opening a BaseForwarder between a local
 * endpoint and the device's agent. startDebug builds and starts the forwarder, then starts a
 * monitor thread that turns the shared isDebugging flag on once the forwarder is alive and off
 * when it dies. Callers such as ConnectToServerCommand poll isDebugging to learn when the session
 * ends. stopDebug asks the agent to stop iOS debugging when needed and closes the forwarder.
 */
package cli;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.IosDevicesService;

import daemon.android.ADBForwarderHandler;

import forwarder.BaseForwarder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import utils.SleepingBeauty;

public class DebugOnAgent {

    private static Logger _log = Logger.getLogger(DebugOnAgent.class);
    private final String ip;
    private final int port;
    private final String agentPath;
    private final String udid;
    /**
     * Written by the monitor thread and read by caller threads, which is why it is an
     * AtomicBoolean.
     */
    private     AtomicBoolean isDebugging = new AtomicBoolean(false);
    private BaseForwarder forwarder = null;
    private String deviceType;

    private boolean isSecured;


    public  DebugOnAgent(String ip, int port, String agentPath, String udid, String deviceType, boolean isSecured) {
        this.ip = ip;
        this.port = port;
        this.agentPath = agentPath;
        this.udid = udid;
        this.deviceType = deviceType;
        this.isSecured = isSecured;
    }

    public void startDebug() throws Exception {
        // Only one session per instance: a second startDebug while the flag is set throws. The
        // flag becomes true only after the monitor sees a live forwarder.
        if (isDebugging.get()) {
            _log.warn("the device: " + udid + "already under debugging");
            throw new RuntimeException("the device: " + udid + "already under debugging");
        }

        // iOS forwarders get no local address (null). Android forwarders bind locally at the
        // default adb server port, so local adb clients reach the remote device through it.
        if(deviceType.equalsIgnoreCase("ios")){
            forwarder = new BaseForwarder(null, new InetSocketAddress(ip, port), udid, port, agentPath, isSecured,"ios");

        }else{
             forwarder = new BaseForwarder(new InetSocketAddress(ADBForwarderHandler.DEFAULT_ADB_SERVER_PORT), new InetSocketAddress(ip, port), udid, port, agentPath, isSecured,"android");
        }
        try {
            forwarder.run();
            startMonitoring();
            PrintOuts.printConnectionSuccessMessage(udid);
        } catch (ConnectException e) {
            _log.error("Failed to connect to RDB daemon: " + e.getMessage());
            forwarder.close();
            throw e;
        } catch (IOException e) {
            _log.warn(e);
            forwarder.close();
        }
    }

    /**
     * For iOS a separate service client is created for the same agent address, and a false result
     * from stopping is only logged. The forwarder is then closed in every case; close failures are
     * logged, not thrown.
     */
    public void stopDebug() {
        if ("ios".equalsIgnoreCase(deviceType)) {
            IosDevicesService iosDevicesService = AgentManagementClientFactory.createIosService(ip, port, 30000, isSecured);

            if (!iosDevicesService.stopIosDebugService()) {
                _log.error("could not close remote debug session");
            }
        }
        try {
            if (forwarder != null) {
                forwarder.close();
            }
        }catch(Exception e) {
            _log.warn("remote debug failed to close forwarder", e);
        }
    }

    /**
     * Waits up to 10 × 100 ms, about 1 s, for the forwarder to come alive and sets the flag when
     * it does. It then polls every second while the forwarder lives. The finally block clears the
     * flag on every exit, including when the forwarder never came alive.
     */
    private void startMonitoring(){
        Thread monitor = new Thread("ForwarderMonitor: " + udid){
            public void run() {
            try {
            for (int i =0; i < 10; i ++){
            if ((forwarder != null) && (forwarder.isAlive())){
                setIsDebugging(true);
                break;
            }
                SleepingBeauty.sleep(100);
            }
                while ((forwarder != null) && (forwarder.isAlive())) {
                    SleepingBeauty.sleep(1000);
                }
            } finally {
                    setIsDebugging(false);
                    _log.warn("ForwarderMonitor: " + udid + " exit");
                }
            }
        };
        monitor.start();
    }

    public String getFailureString() {
        return "Failed to start debugging on device with UDID: " + udid+
          " on Agent with IP : "+ip + " and port: "+ port;
    }


    public boolean isDebugging() {
        return isDebugging.get();
    }

    private void setIsDebugging(boolean isDebugging){
        this.isDebugging.set(isDebugging);
    }
}
