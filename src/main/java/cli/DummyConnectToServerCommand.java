/*
 * Test-only singleton form of ConnectToServerCommand that swaps the cloud server connection for an
 * in-memory stub. The stub reports every device as an Android device that stays reserved and
 * online, so the base monitor loop runs until the debug session itself ends. Tests use
 * isDebugAgentRunning to see whether the session is live.
 */
package cli;

import com.experitest.cloudserver.api.CloudServerDeviceInfo;

import java.util.Optional;

import org.apache.log4j.Logger;

import utils.ICloudServerCom;

public class DummyConnectToServerCommand extends ConnectToServerCommand {


    private static DummyConnectToServerCommand msInstance = null;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized DummyConnectToServerCommand getInstance(){
        if(msInstance == null){
            msInstance = new DummyConnectToServerCommand();
        }

        return msInstance;
    }



    private DummyConnectToServerCommand(){
        Logger.getLogger(DummyConnectToServerCommand.class).warn("Attenzione! Command dummy_connect should be called only in a test");
    }

    @Override
    public void parseParams() {
        // Overwrites the first element of the array getArgs returns with the connect command's
        // description, then runs the base parsing that registers and parses as the connect
        // command.
        String[] params = getArgs();
        params[0] = COMMANDS.CONNECT_TO_SERVER.getDescription();
        super.parseParams();
    }

    @Override
    protected ICloudServerCom allocateCloudServerCom() {
        // The stub does nothing on init and always reports the device as reserved. The device info
        // it returns has only the id and the Android type set.
        return new ICloudServerCom() {

            @Override
            public void initConnectionToServer() {

            }

            @Override
            public boolean isReservedForUserFromCloudAndStatusIsOnLine(String udid) {
                return true;
            }

            @Override
            public Optional<CloudServerDeviceInfo> validateAndGetCloudServerDeviceInfo(String udid) {
                CloudServerDeviceInfo cloudServerDeviceInfo = new CloudServerDeviceInfo();
                cloudServerDeviceInfo.setDeviceId(udid);
                cloudServerDeviceInfo.setDeviceType("android");
                return Optional.of(cloudServerDeviceInfo);
            }
        };
    }

    public boolean isDebugAgentRunning(){
        // True only after act has created the agent session and its monitor has seen the forwarder
        // alive.
        return debugOnAgent != null && debugOnAgent.isDebugging();
    }

}
