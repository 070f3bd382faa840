/*
 * runAdbShell ignores the timeout; getFreePort returns a loopback port that was free when its
 * socket closed.
 */
package standin;

import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.cloudagent.api.IosDevicesService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in for the agent's control API: runs the adb arguments against the stand-in device.
 */
public class StandInAgentService implements AgentManagementService, IosDevicesService {

    private final StandInDevice device;

    public StandInAgentService(StandInDevice device) {
        this.device = device;
    }

    @Override
    public String getVersion() {
        return "stand-in agent";
    }

    @Override
    public int getFreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String runAdbShell(long timeoutMs, String[] adbArgs) {
        try {
            return device.runAdb(adbArgs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean stopIosDebugService() {
        return true;
    }
}
