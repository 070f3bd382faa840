/*
 * Connects a reserved cloud device to local remote debugging. act checks the credentials, asks the
 * cloud server for the device's agent address, picks an agent address that answers, checks tool
 * versions, then starts a DebugOnAgent session and blocks while it runs. parseParams has to run
 * before validateParams and act, because it fills user name, password, server ip, port and project
 * from the command line first, then from stored configuration, then from the console. The service
 * field is shared: the agent probe or the agent-path branch sets it, and validateAdbVersion
 * queries it. A shutdown hook calls onFinish, which stops the session when the process exits.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.cloudserver.api.CloudServerDeviceInfo;

import daemon.ForwarderHandler;
import daemon.android.ADB32ProtocolParser;
import daemon.android.ARDevice;

import java.util.Optional;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.CloudServerCom;
import utils.Configuration;
import utils.ICloudServerCom;
import utils.SleepingBeauty;
import utils.Utils;

class ConnectToServerCommand extends Command {

    private static Logger _log = Logger.getLogger(ConnectToServerCommand.class);
    /**
     * Agent client left by the last probe or by the agent-path branch of act; validateAdbVersion
     * reads it, so it must be set before that check runs.
     */
    private AgentManagementService service = null;
    @Parameter(names = "-udid", description = "The UDID of the device", required = true)
    public String udid = null;
    @Parameter(names = "-ip", description = "IP of server machine", required = false)
    public String ip = null;
    /**
     * -1 means no port was given; parseParams then replaces it with the stored server port, if one
     * exists.
     */
    @Parameter(names = "-port", description = "Port", required = false)
    public int port = -1;
    @Parameter(names = "-agentPath", description = "Agent Path", required = false)
    public String agentPath = null;

    @Parameter(names = "-username", description = "User name", required = false)
    public String userName = null;
    @Parameter(names = "-password", description = "Password", required = false)
    public String password = null;
    @Parameter(names = "-accesskey", description = "Access Key (alternative to user/password/project)", required = false)
    public String accessKey = null;
    @Parameter(names = "-project", description = "Project Name", required = false)
    public String projectname = null;

    /**
     * Set only in act; onFinish and the test subclass check it for null, because act may fail
     * before it is assigned.
     */
    protected DebugOnAgent debugOnAgent = null;


    @Override
    public void act() throws Exception {

        // Exactly one of the two may be set: both null, or both non-null, throws. For example, a
        // password with no access key passes, and so does an access key with no password.
        if ((accessKey == null) == (password == null)) {
            _log.error("Must provide either password or access key");
            throw new Exception("Must provide either password or access key");
        }

        ICloudServerCom cloudServerCom = allocateCloudServerCom();
        cloudServerCom.initConnectionToServer();
        // The device info found here supplies the agent host, the agent ports and the device type
        // used below.
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = cloudServerCom.validateAndGetCloudServerDeviceInfo(udid);

        String agentIP;
        int agentPort;
        // if the agentPath != null we have single port cloud, but if the agent IP and port are invalid it's multi port cloud
        if (agentPath != null) {
            // With an agent path the user's ip and port are reused as the agent address, and no
            // probe runs; the adb version check asks the agent behind that path.
            agentPort = port;
            agentIP = ip;
            service = ForwarderHandler.createServiceExporter(agentIP, agentPort, agentPath, 30000, secured, "AgentService", AgentManagementService.class);
        } else {
            // The internal host and port are tried first. Only if the probe fails does the code
            // fall back to the external agent host and port, and it throws if that pair also
            // fails.
            agentIP = cloudServerDeviceInfo.get().getAgentInternalHost();
            agentPort = getAgentPort(cloudServerDeviceInfo, true);
            if (!isValidIPAndPort(agentIP, agentPort)) {
                agentIP = cloudServerDeviceInfo.get().getAgentHost();
                agentPort = getAgentPort(cloudServerDeviceInfo, false);
                if (agentPath == null) {
                    if (!isValidIPAndPort(agentIP, agentPort)) {
                        throw new RuntimeException("Invalid IP and port");
                    }
                }
            }
        }
        String deviceType = cloudServerDeviceInfo.get().getDeviceType();
        // An adb version mismatch, or a failure of the check itself, only logs a warning, so
        // Android debugging goes ahead anyway. validateMacOS is not wrapped, so its failure ends
        // act for iOS devices.
        if ("android".equalsIgnoreCase(deviceType)) {
            try {
                validateAdbVersion();
            } catch (Exception e) {
                _log.warn("Failed to validatee adb version", e);
            }
        } else if ("ios".equalsIgnoreCase(deviceType)) {
            validateMacOS();
        }
        // Order matters: the session is started first, the hook is registered so exit can stop it,
        // then the calling thread blocks in the monitor loop until debugging ends or the
        // reservation lapses.
        debugOnAgent = new DebugOnAgent(agentIP, agentPort, agentPath, udid, deviceType, secured);
        debugOnAgent.startDebug();
        addShutDownHook();
        monitorStatusReservationAndDebugging(cloudServerCom);
    }

    protected ICloudServerCom allocateCloudServerCom() {
        // The secret passed is the password if one is set, otherwise the access key. The last
        // argument is true when no password was given, so the server connection is told which kind
        // of secret it received.
        return new CloudServerCom(ip, port, userName, password != null ? password : accessKey, projectname, secured, password == null);
    }

    /**
     * Probes an address by calling getVersion on a new client; any exception counts as
     * unreachable. The client is stored in service even when the probe fails, so service always
     * holds the client for the last pair tried.
     */
    private boolean isValidIPAndPort(String agentIP, int agentPort) {
        service = AgentManagementClientFactory.create(agentIP, agentPort, 30000, secured);

        try {
            service.getVersion();
        } catch (Exception e) {
            _log.warn("Invalid ip and port");
            return false;
        }
        return true;
    }

    private void validateAdbVersion() {
        // The two version strings must match exactly; any difference throws with both strings in
        // the message, and act turns that into a warning.
        String localVersion = new ADB32ProtocolParser(Utils.getAdbPath()).getOfficialFullVersion();
        String remoteVersion = ARDevice.getRemoteAdbVersion(service);
        if (!remoteVersion.equals(localVersion)) {
            String txt = "Mismatch ADB versions. Local machine ADB [%s], remote machine ADB [%s]";
            String msg = String.format(txt, localVersion, remoteVersion);
            throw new RuntimeException(msg);
        }
    }


    private void addShutDownHook() {
        // The hook thread catches and logs everything onFinish throws, so a failed stop does not
        // abort the rest of JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread("seetest-remote-debugging-cli app-shutdown-hook") {
            @Override
            public void run() {
                try {
                    onFinish();
                } catch (Exception e) {
                    _log.error(e);
                }
            }
        });


    }

    /**
     * in this loop we will check if this device still reserved for the user who connected to it
     *
     */
    private void monitorStatusReservationAndDebugging(ICloudServerCom cloudServerCom) {
        // Checks the debugging flag once a second for up to 15 seconds, then asks the cloud server
        // whether the device is still reserved and online. So the reservation is checked about
        // every 15 s, while a dropped session is noticed within about 1 s. The method returns when
        // debugging stops or when the reservation check returns false.
        do {
            for (int i = 0; i < 15; i++) {
                SleepingBeauty.sleep(1000);
                if (!debugOnAgent.isDebugging()) {
                    break;
                }
            }
            if (!debugOnAgent.isDebugging()) {
                return;
            }
        } while (cloudServerCom.isReservedForUserFromCloudAndStatusIsOnLine(udid));
    }

    /**
     * internal selects the internal port field instead of the public one. A null or non-numeric
     * port string makes Integer.parseInt throw NumberFormatException, which is logged and rethrown
     * as RuntimeException. For example, "8090" gives 8090.
     */
    private int getAgentPort(Optional<CloudServerDeviceInfo> cloudServerDeviceInfo, boolean internal) {
        int agentPort = 0;
        try {
            String port = internal ? cloudServerDeviceInfo.get().getAgentInternalPort() : cloudServerDeviceInfo.get().getAgentPort();
            agentPort = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            _log.warn("Failed to parse agent port: " + cloudServerDeviceInfo.get().getAgentPort(), nfe);
            throw new RuntimeException("Failed to parse agent port: " + cloudServerDeviceInfo.get().getAgentPort(), nfe);
        }
        return agentPort;
    }
    @Override
    public void onFinish() {
        // onFinish can run when act failed before creating a session, so a null agent is skipped.
        if (debugOnAgent != null) {
            debugOnAgent.stopDebug();
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to connect to server with IP: " + ip + " and port: " + port;
    }

    @Override
    public String getOperationString() {
        return "connecting to server and remote debugging";
    }

    /**
     * The command is registered with JCommander before parsing, so the -udid, -ip and other fields
     * above are filled from the arguments. Each remaining value falls back in order: command line,
     * Configuration, then, for user name and password only, a console prompt.
     */
    @Override
    public void parseParams() {
        commander.addCommand(Command.COMMANDS.CONNECT_TO_SERVER.toString(), this);
        commander.parse(getArgs());
        // User name and password are filled only when no access key was given; with an access key,
        // both stay as given on the command line.
        if (accessKey == null || accessKey.isEmpty()) {
            if (userName == null || userName.isEmpty()) {
                userName = Configuration.getInstance().getUserName();
            }
            if (userName == null || userName.isEmpty()) {
                System.out.println("UserName:");
                userName = Utils.readUserNameFromConsole();
                validateNullOrEmpty(userName, "User name is empty");
            }

            if (password == null || password.isEmpty()) {
                password = Configuration.getInstance().getPassword();
            }
            if (password == null || password.isEmpty()) {
                System.out.println("Password:");
                password = String.valueOf(Utils.readPasswordFromConsole());
                validateNullOrEmpty(password, "Password is empty");
            }
        }
        if (ip == null || ip.isEmpty()) {
            ip = Configuration.getInstance().getServerIp();
        }
        // A stored port that does not parse as an integer stops parsing with a RuntimeException;
        // an empty or missing stored port leaves -1 in place.
        if (port == -1) {
            String portAsString = Configuration.getInstance().getServerPort();
            if (portAsString != null && !portAsString.isEmpty()) {
                try {
                    port = Integer.parseInt(portAsString);
                } catch (NumberFormatException nfe) {
                    throw new RuntimeException("Failed to parse stored port", nfe);
                }
            }
        }
        if (projectname == null || projectname.isEmpty()) {
            projectname = Configuration.getInstance().getProjectName();
        }
    }

    @Override
    public void validateParams() {
        // Server ip, port and UDID are always checked; user name and password are required only
        // when no access key is set.
        checkPort(port);
        validateIpAndPort(ip, port);
        validateUdid(udid);
        if (accessKey == null || accessKey.isEmpty()) {
            validateNullOrEmpty(userName, "User Name is empty");
            validateNullOrEmpty(password, "Password is empty");
        }
    }

    /**
     * Builds the usage text with commons-cli purely for display; real parsing is done by
     * JCommander in parseParams. Each withDescription, hasArg and withArgName call configures the
     * static OptionBuilder for the next create call.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("Device UDID");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("device udid ");
        options.addOption(OptionBuilder.create("udid"));

        OptionBuilder.withDescription("Cloud server IP");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("cloud server ip");
        options.addOption(OptionBuilder.create("ip"));

        OptionBuilder.withDescription("Port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("port");
        options.addOption(OptionBuilder.create("port"));
        OptionBuilder.withDescription("Project Name");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("project name");
        options.addOption(OptionBuilder.create("project"));
        OptionBuilder.withDescription("Secure");
        options.addOption(OptionBuilder.create("secure"));
        OptionBuilder.withDescription("Truststore path, if the cloud is secured");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("path to trust store");
        options.addOption(OptionBuilder.create("trustStorePath"));
        OptionBuilder.withDescription("Agent path, for single port cloud");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("agentPath");
        options.addOption(OptionBuilder.create("agentPath"));
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        OptionBuilder.withDescription("Timeout in sec");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("timeout in sec");
        options.addOption(OptionBuilder.create("timeout"));
        OptionBuilder.withDescription("Connect to the device using the access key");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("accesskey");
        options.addOption(OptionBuilder.create("accesskey"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(180);

        formatter.printHelp(Command.COMMANDS.CONNECT_TO_SERVER + " -udid <device udid> [-ip <ip>] [-port <port>] [-project <project name>] [-secure] [-trustStorePath <path to trust store>] [-agentPath <agentPath>]" +
                        " [-verbose] [-timeout <timeout in sec>] [-accesskey <accesskey>]",
                "Connecting to cloud server and Starting remote debugging", options, "");
    }
}
