/*
 * Serves the daemon's HTTP command endpoint: the `command` query parameter of each request is
 * mapped to a Command and sent to a handler that returns a reply string, and handle turns that
 * string into a status code and body. START, HEARTBEAT and STOP manage per-device debugging
 * sessions kept in a concurrent map keyed by device id. START opens forwarding through the iOS or
 * Android forwarder and spawns a monitoring thread that tears the session down once heartbeats
 * stop. The symbols commands check, generate, copy and delete iOS device-support folders, using
 * macOS shell commands to find users, home folders and the Xcode version. Request threads and
 * monitoring threads share the session map and each session's heartbeat fields.
 */
package daemon;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import utils.ShellExecution;
import utils.Utils;

/**
 * Handlers return null on success or an error text; handle maps null to an empty 200 reply and
 * most other texts to 400.
 */
public class RemoteDebuggingHttpCommandsHandler implements HttpHandler {

    private static Logger _log = Logger.getLogger(RemoteDebuggingHttpCommandsHandler.class);

    /**
     * A session is stopped when no heartbeat was received for longer than this
     */
    private static final long MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT = 20 * 1000; // 20 seconds

    // Gson instance for JSON serialization
    private static final Gson gson = new Gson();

    // Key is device's id, value is the remote debugging object which contains all the data
    private Map<String, RemoteDebuggingSession> deviceRemoteDebuggingSessionsMap = null;

    // Should TLS be enabled on the proxy(SSL-proxy)
    private final boolean isSecure;

    /**
     * Holds one device's forwarding target and heartbeat state; it is created per START and read
     * by both request threads and its own monitoring thread.
     */
    private static class RemoteDebuggingSession {
        private String deviceType = null; // iOS or Android
        private String agentHost = null; // Seetest Agent Host
        private int agentPort = 0; // Seetest Agent Port
        private String agentPath = null; // Seetest Agent Path
        private String deviceId = null;
        private boolean isAgentSecured;

        /**
         * Stays -1 only until startHeartbeatMonitoringThread stamps the start time; HEARTBEAT
         * requests then overwrite it with the current millisecond time.
         */
        private long lastHeartbeatTime = -1;
        /**
         * Volatile so that a flag set on a request thread is seen by the monitoring thread's loop,
         * which polls it.
         */
        private volatile boolean stopHeartbeatThread = false;

        public RemoteDebuggingSession(String deviceType, String agentHost, int agentPort, String agentPath, String deviceId, boolean isAgentSecured) {
            this.deviceType = deviceType;
            this.agentHost = agentHost;
            this.agentPort = agentPort;
            this.agentPath = agentPath;
            this.deviceId = deviceId;
            this.isAgentSecured = isAgentSecured;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public long getLastHeartbeatTime() {
            return lastHeartbeatTime;
        }

        public void setLastHeartbeatTime(long lastHeartbeatTime) {
            this.lastHeartbeatTime = lastHeartbeatTime;
        }

        public boolean shouldStopHeartbeatThread() {
            return stopHeartbeatThread;
        }

        public void setStopHeartbeatThread(boolean stopHeartbeatThread) {
            this.stopHeartbeatThread = stopHeartbeatThread;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getAgentHost() {
            return agentHost;
        }

        public int getAgentPort() {
            return agentPort;
        }

        public String getAgentPath() {
            return agentPath;
        }

        public boolean isAgentSecured() {
            return isAgentSecured;
        }

        @Override
        public String toString() {
            return "RemoteDebuggingSession{" +
                    "deviceType='" + deviceType + '\'' +
                    ", agentHost='" + agentHost + '\'' +
                    ", agentPort=" + agentPort +
                    ", agentPath=" + agentPath +
                    ", deviceId='" + deviceId + '\'' +
                    '}';
        }
    }

    /**
     * Enum for commands which we can process from the website
     */
    public enum Command {
        START, // Start remote debugging to a device
        HEARTBEAT, // Heartbeat message that indicated that the connection to the website is up
        STOP, // Stop the remote debugging session
        TEST,  // Test if the daemon is running. Return a reply to a command with 'test' text
        /**
         * Returned for a missing or unrecognised `command` value and answered with "Unknown
         * Command".
         */
        UNKNOWN,
        CHECK_IF_DEVICE_RUNNING, // Check if remote debugging is currently running for a device
        CHECK_IOS_SYMBOLS, // Checks if symbols are in Xcode folder
        GENERATE_IOS_SYMBOLS, // Generates symbols from a template
        DELETE_IOS_SYMBOLS, // Deletes symbols from Xcode folder
        COPY_IOS_SYMBOLS, // Copies IOS device symbols from a folder to a folder on mac
        GET_VERSION,
        IS_ALIVE, // Checking if the daemon is up
        STOP_RDB, // Stopping rdb
        /**
         * Parsed by getCommandFromRequest, but handle has no case for it, so it reaches the
         * default branch like UNKNOWN.
         */
        START_RDB
    }

    /**
     * Symbols related options
     */
    public static final String IOS_SYMBOLS__BASIC_PATH = "/Library/Developer/Xcode/iOS DeviceSupport";
    /**
     * Architecture whose symbols folder name gets the architecture appended
     */
    private static final String IOS_ARCH_ARM64E_SUFFIX = "arm64e";

    /**
     * Resolved once at class load from the home folder of the user running the daemon; generate,
     * copy and delete fall back to it when no destination is given.
     */
    public static final String IOS_SYMBOLS_PATH = System.getProperty("user.home") + IOS_SYMBOLS__BASIC_PATH;
    public static final String ALIVE = "ALIVE";

    /**
     * The isSecure flag is passed into every session as isAgentSecured and from there to the
     * forwarders; it is not taken from the request.
     */
    public RemoteDebuggingHttpCommandsHandler(boolean isSecure) {
        _log.info("Starting RemoteDebuggingHttpCommandsHandler");
        deviceRemoteDebuggingSessionsMap = new ConcurrentHashMap<String, RemoteDebuggingSession>();
        this.isSecure = isSecure;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        _log.info("Got HTTP request: " + httpExchange.getRequestURI());

        String response = null;
        int returnCode = 200; // OK
        // Every request, including unknown commands, records the command time before dispatch.
        RDBLastAccessMonitor.getInstance();
        RDBLastAccessMonitor.updateLastCommandTime();

        switch (getCommandFromRequest(httpExchange)) {
            case START:
                response = handleStartCommand(httpExchange);
                break;
            case HEARTBEAT:
                response = handleHeartbeatCommand(httpExchange);
                break;
            case STOP:
                response = handleStopCommand(httpExchange);
                break;
            case TEST:
                response = "test";
                break;
            case CHECK_IF_DEVICE_RUNNING:
                response = handleCheckIfDeviceRunningCommand(httpExchange);
                break;
            case CHECK_IOS_SYMBOLS:
                response = handleCheckIOSSymbolsCommand(httpExchange);
                break;
            case GENERATE_IOS_SYMBOLS:
                response = handleGenerateSymbolsCommand(httpExchange);
                break;
            case DELETE_IOS_SYMBOLS:
                response = handleDeleteSymbolsCommand(httpExchange);
                break;
            case COPY_IOS_SYMBOLS:
                response = handleCopyIOSSymbolsCommand(httpExchange);
                break;
            case GET_VERSION:
                response = Daemon.getVersion(); //to check if UI is communicating with right version with daemon
                break;
            case IS_ALIVE:
                response = ALIVE;
                break;
            case STOP_RDB:
                _log.debug("Got request to stop daemon");
                // Ends the JVM at once, so no reply is written for this request.
                System.exit(0);
            default:
                response = "Unknown Command";
                break;
        }
        // Our special case:
        if (response == null) {
            // Handlers return null on success, which becomes an empty body with status 200.
            response = "";
        } else if (response.equals("test")) {
            // The TEST reply is swapped for a user-facing message; because this branch is taken,
            // it also keeps status 200.
            response = "Connection to website is now approved in your browser!";
        } else if (!response.equals(Daemon.getVersion()) && !response.equals(ALIVE)) {
            // Everything else gets 400, including handler error texts, "Unknown Command" and the
            // JSON from CHECK_IOS_SYMBOLS. Only the version string and ALIVE keep 200.
            returnCode = 400; // Bad Request
        }

        // Any origin may read the reply, so a browser page on another host can call the daemon.
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        byte[] body = response.getBytes();
        // getResponseCode is -1 until headers are sent. Handlers such as
        // handleCheckIOSSymbolsCommand send their own headers, and sending them a second time is
        // not allowed, so the status chosen above is then skipped.
        if (100 > httpExchange.getResponseCode()) {
            httpExchange.sendResponseHeaders(returnCode, body.length);
        }
        OutputStream os = httpExchange.getResponseBody();
        os.write(body);
        os.close();
    }

    /**
     * Search for the given query parameter and return its value (ignore the case)
     *
     * @param query
     * @param parameterName
     * @return null otherwise
     */
    String getQueryParameterValueIgnoreCase(String query, String parameterName) {
        // Works on the raw query, so names are compared undecoded and only the value is
        // URL-decoded.
        if (query == null) {
            return null;
        }
        String[] paramsAndValues = query.split("&");
        for (String paramAndValue : paramsAndValues) {
            String[] fragments = paramAndValue.split("=");
            // Pairs without "=" are skipped and the first name match wins. For example, with query
            // "Command=start&udid=a%20b" and name "udid" the result is "a b". An empty query
            // matches nothing and gives null.
            if (fragments[0] != null && fragments[0].equalsIgnoreCase(parameterName) && fragments.length > 1) {
                try {
                    // Turns %XX escapes and '+' into their characters; UTF-8 is always supported,
                    // so the catch branch is not expected to run.
                    return URLDecoder.decode(fragments[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    _log.error("Failed to decode: " + fragments[1], e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gets the command from the request's query parameter
     */
    Command getCommandFromRequest(HttpExchange httpExchange) {
        // Missing query or missing parameter both yield UNKNOWN.
        String commandValue = getQueryParameterValueIgnoreCase(httpExchange.getRequestURI().getRawQuery(), "command");
        if (commandValue == null) {
            return Command.UNKNOWN;
        }
        // Matching is case-insensitive, and the wire names differ from the enum names, e.g.
        // "upload_symbols" maps to COPY_IOS_SYMBOLS and "check_symbols" to CHECK_IOS_SYMBOLS.
        switch (commandValue.toLowerCase()) {
            case "start":
                return Command.START;
            case "stop":
                return Command.STOP;
            case "heartbeat":
                return Command.HEARTBEAT;
            case "test":
                return Command.TEST;
            case "check_if_device_running":
                return Command.CHECK_IF_DEVICE_RUNNING;
            case "check_symbols":
                return Command.CHECK_IOS_SYMBOLS;
            case "generate_symbols": // fails if finalized symbols already exist
                return Command.GENERATE_IOS_SYMBOLS;
            case "delete_symbols":
                return Command.DELETE_IOS_SYMBOLS;
            case "upload_symbols":
                return Command.COPY_IOS_SYMBOLS;
            case "get_version":
                return Command.GET_VERSION;
            case "is_alive":
                return Command.IS_ALIVE;
            case "stop_rdb":
                return Command.STOP_RDB;
            case "start_rdb":
                return Command.START_RDB;
            default:
                return Command.UNKNOWN;
        }
    }

    /**
     * @return true if remote debugging has already started for the provided device. False - otherwise
     */
    boolean isRemoteDebuggingRunning(String deviceId) {
        // Only a key lookup in the session map; a session removed by its monitoring thread counts
        // as not running.
        return deviceRemoteDebuggingSessionsMap.containsKey(deviceId);
    }

    /**
     * Starts remote debugging for the provided device and starts a new heartbeat monitoring thread.
     *
     * @return error message or null if succeeded
     */
    String handleStartCommand(HttpExchange httpExchange) {
        // Reads type, host, port and udid, which are required, plus agentPath, which is optional.
        String query = httpExchange.getRequestURI().getRawQuery();
        String deviceType = getQueryParameterValueIgnoreCase(query, "type");
        String agentHost = getQueryParameterValueIgnoreCase(query, "host");
        String agentPort = getQueryParameterValueIgnoreCase(query, "port");
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String agentPath = getQueryParameterValueIgnoreCase(query, "agentPath");
        // an empty agent path is treated as no path
        if (null != agentPath && agentPath.isEmpty()) {
            agentPath = null;
        }
        String response = null;

        if (deviceType == null || agentHost == null || agentPort == null || deviceId == null) {
            response = "Missing parameter in START command";
            _log.error(response);
            return response;
        }
        if (!(deviceType.equalsIgnoreCase("android") || deviceType.equalsIgnoreCase("ios"))) {
            response = "Unsupported device type in START command";
            _log.error(response);
            return response;
        }

        // iOS only supported on mac
        if (deviceType.equalsIgnoreCase("ios") && !SystemUtils.IS_OS_MAC) {
            response = "iOS remote debugging is only supported on Mac machine";
            _log.error(response);
            return response;
        }

        // Only non-numeric ports are rejected. For example, "abc" returns the error text, while
        // "9222" becomes 9222.
        int port = 0;
        try {
            port = Integer.parseInt(agentPort);
        } catch (NumberFormatException e) {
            response = "Invalid port parameter in START command";
            _log.error(response);
            return response;
        }

        // Only non-iOS devices are rejected when a session is already running
        if (!deviceType.equalsIgnoreCase("ios") && isRemoteDebuggingRunning(deviceId)) {
            response = "START command is invalid as remote debugging is already running";
            _log.error(response);
            return response;
        }

        // Validation is done; the session is built before anything is started, so a failure below
        // leaves the map untouched.
        RemoteDebuggingSession session = new RemoteDebuggingSession(deviceType, agentHost, port, agentPath, deviceId, isSecure);

        try {
            // Forwarding starts first, so if it throws, no monitoring thread is spawned and the
            // session is never stored.
            startForwarding(session);
            startHeartbeatMonitoringThread(session);
            RemoteDebuggingSession previous = deviceRemoteDebuggingSessionsMap.put(deviceId, session);
            // a restarted iOS session replaces the old one, whose heartbeat thread must not end it
            if (previous != null) {
                stopHeartbeatMonitoringThread(previous);
            }
            _log.info("START command for device " + session.getDeviceId());
            return null;
        } catch (Exception e) {
            _log.error("Error starting forwarding for rdb session " + session, e);
            // The exception text becomes the reply body and handle sends it with status 400.
            return e.getMessage();
        }
    }

    /**
     * Updated the lastHeartbeatTime in the session object
     *
     * @return error message or null if succeeded
     */
    String handleHeartbeatCommand(HttpExchange httpExchange) {
        // A heartbeat only refreshes the timestamp that the session's monitoring thread compares
        // against the 20-second limit.
        String query = httpExchange.getRequestURI().getRawQuery();
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String response = null;

        if (deviceId == null) {
            response = "Missing deviceId parameter in HEARTBEAT command";
            _log.error(response);
            return response;
        }
        RemoteDebuggingSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
        if (session == null) {
            response = "Invalid HEARTBEAT command: Remote debugging session has not started yet for device " + deviceId;
            _log.error(response);
            return response;
        }
        // This moves the timeout forward; the monitoring thread will not end the session until
        // another 20 seconds pass without a heartbeat.
        session.setLastHeartbeatTime(System.currentTimeMillis());
        return null;
    }

    /**
     * Stops remote debugging for the provided device
     *
     * @return error message or null if succeeded
     */
    String handleStopCommand(HttpExchange httpExchange) {
        // Teardown order is forwarding, then the monitoring flag, then map removal.
        String query = httpExchange.getRequestURI().getRawQuery();
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String response = null;

        if (deviceId == null) {
            response = "Missing deviceId parameter in STOP command";
            _log.error(response);
            return response;
        }
        RemoteDebuggingSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
        if (session == null) {
            response = "Invalid STOP command: No remote debugging session running for device " + deviceId;
            _log.error(response);
            return response;
        }
        try {
            // If this throws, the catch returns the message while the session stays in the map and
            // its monitoring thread keeps running.
            stopForwarding(session);

            stopHeartbeatMonitoringThread(session);
            deviceRemoteDebuggingSessionsMap.remove(deviceId);
            _log.info("STOP command for device " + session.getDeviceId());
            return null;
        } catch (Exception e) {
            _log.error("Error starting forwarding for rdb session " + session, e);
            return e.getMessage();
        }
    }

    /**
     * Replies with null, an empty 200, when a session exists for the udid; otherwise it replies
     * with a message that handle sends as 400.
     */
    String handleCheckIfDeviceRunningCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getRawQuery();
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String response = null;

        if (deviceId == null) {
            response = "Missing deviceId parameter in CHECK_IF_DEVICE_RUNNING command";
            _log.error(response);
            return response;
        }

        _log.info("CHECK_IF_DEVICE_RUNNING command for device " + deviceId);

        RemoteDebuggingSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
        if (session == null) {
            response = "CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device " + deviceId;
            _log.info(response);
            return response;
        }

        return null;
    }

    // User name of the current console owner on the macOS machine
    @VisibleForTesting
    String getCurrentConsoleOwner() throws IOException {
        // `stat` prints "uid name" for /dev/console, and `cut` keeps the second field, the user
        // name.
        return ShellExecution.runMacCommand("stat -f '%u %Su' /dev/console | cut -d\" \" -f2").trim();
    }

    // Users who are logged on to the macOS machine, console owner first.
    // Throws exception, in case the shell command containing last was failed for some reason.
    @VisibleForTesting
    Stream<String> getLoggedInUsers() throws IOException {
        // `last` lines containing "logged in" are current sessions, and the first space-separated
        // field is the user name.
        String consoleOwner = getCurrentConsoleOwner();
        String loggedInUsers = ShellExecution.runMacCommand(
                "last | grep \"logged in\" | cut -f 1 -d \" \"");
        // Lines are trimmed, duplicates and blanks dropped, and the comparator moves the console
        // owner to the front while leaving the others in place.
        return Arrays.stream(loggedInUsers.split(System.lineSeparator()))
                .map(String::trim)
                .distinct()
                .filter(un -> !un.isEmpty())
                .sorted((a, b) -> consoleOwner.equals(b) ? 1 : consoleOwner.equals(a) ? -1 : 0);
    }

    @VisibleForTesting
    Stream<String> getLoggedInUsersOrdered() throws IOException {
        // Applies distinct and the owner-first order again to the stream from getLoggedInUsers.
        String consoleOwner = getCurrentConsoleOwner();
        return getLoggedInUsers()
                .distinct()
                .sorted((a, b) -> consoleOwner.equals(b) ? 1 : consoleOwner.equals(a) ? -1 : 0);
    }

    @VisibleForTesting
    String getUserHomeFolder(String userName) throws IOException {
        // dscacheutil prints a "dir: /Users/name" line for the user; `cut` on ':' keeps "
        // /Users/name" and trim removes the leading space.
        String path = ShellExecution.runMacCommand("dscacheutil -q user -a name " + userName + " | grep ^dir | cut -d\":\" -f2");
        return path.trim();
    }

    // Checks symbols for specific version for All users
    private List<PathExistsResult> checkSymbolsForVersionExistsForAllUsers(String version) throws IOException {
        // Users whose home lookup fails or whose home is not a directory are left out, so the list
        // can be empty.
        return getLoggedInUsersOrdered()
                .map(n -> {
                    try {return getUserHomeFolder(n);
                    } catch (IOException e) {
                        _log.warn("Cannot get user home folder for " + n, e);
                        return null; }
                })
                .filter(Objects::nonNull)
                .filter(p -> new File(p).isDirectory())
                .map(userHomePath -> Paths.get(userHomePath, IOS_SYMBOLS__BASIC_PATH).toAbsolutePath())
                .map(path -> new PathExistsResult(
                        path.toFile().toString(),
                        Paths.get(path.toString(),version, ".finalized").toFile().exists())
                )
                .collect(Collectors.toList());
    }

    /**
     * Appends the arch to the version when arch is "arm64e"
     *
     * @param version
     * @param arch
     * @return the expected symbols directory name
     */
    String getExpectedDirName(String version, String arch) {
        // For example, ("17.0", "arm64e") gives "17.0 arm64e", while ("17.0", "arm64") or a null
        // arch gives "17.0".
        if (IOS_ARCH_ARM64E_SUFFIX.equals(arch)) {
            return version + " " + arch;
        }

        return version;
    }

    /**
     * @return true if the base folder lies in a symbols folder and the child resolves to a folder strictly inside it
     */
    private static boolean isSymbolsSubdirectory(String baseDir, String child) {
        try {
            // Both paths are normalized before comparing, so ".." segments in the child are
            // resolved first.
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = base.resolve(child).normalize();
            // For example, with base ".../Library/Developer/Xcode/iOS DeviceSupport", child "16.0"
            // passes, "../x" fails because it leaves the base, and "" fails because it equals the
            // base.
            return base.toString().contains(new File(IOS_SYMBOLS__BASIC_PATH).getPath())
                    && target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            // Malformed path strings count as not inside the symbols folder.
            return false;
        }
    }

    /**
     * Checks the symbols for specific version
     * Either check locally by destination "path" or in all users
     *
     * @param httpExchange
     * @return JSON result, or error message
     */
    String handleCheckIOSSymbolsCommand(HttpExchange httpExchange) throws IOException {
        String query = httpExchange.getRequestURI().getRawQuery();
        String path = getQueryParameterValueIgnoreCase(query, "path");
        String version = getQueryParameterValueIgnoreCase(query, "version");
        String arch = getQueryParameterValueIgnoreCase(query, "arch");
        // The folder name is computed before the version check; with a null version the method
        // returns at the next check.
        String iosVersionDirectory = getExpectedDirName(version, arch);

        String response;

        if (version == null) {
            response = "Missing parameter in CHECK_IOS_SYMBOLS command";
            _log.error(response);
            // Headers are sent here with 400, so handle's own status choice is skipped for this
            // reply.
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, response.length());
            return response;
        }

        // Without a path, every logged-in user's DeviceSupport folder is checked and a JSON list
        // is returned, with the console owner first.
        if (path == null || path.trim().isEmpty()) {
            try {
                _log.info("CHECK_IOS_SYMBOLS command in all users folders. iOS version: " + iosVersionDirectory);
                response = gson.toJson(checkSymbolsForVersionExistsForAllUsers(iosVersionDirectory));
            } catch (IOException e) {
                response = "CHECK_IOS_SYMBOLS command - unable to find user home directory";
                _log.error(response);
                // A custom 542 status marks failure of the user or home-folder shell commands.
                httpExchange.sendResponseHeaders(542, response.length());
                return response;
            }
        } else {
            _log.info("CHECK_IOS_SYMBOLS command at path:" + path + " version: " + version);
            // With an explicit path, only the existence of path/version is checked; the arch
            // suffix and the ".finalized" marker are not used here.
            response = gson.toJson(new PathExistsResult(path, new File(path, version).exists()));
        }

        httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        // Sending 200 here fixes the status; handle would otherwise send 400, because JSON matches
        // neither the version string nor ALIVE.
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.length());
        return response;
    }

    /**
     * Generates symbols template by the provided version and Xcode version
     *
     * @return Error message if something goes wrong.
     */
    String handleGenerateSymbolsCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getRawQuery();
        String dir = getQueryParameterValueIgnoreCase(query, "dest");
        String version = getQueryParameterValueIgnoreCase(query, "version");
        String xcodeVersion = getQueryParameterValueIgnoreCase(query, "xcodeVersion");
        String arch = getQueryParameterValueIgnoreCase(query, "arch");
        // Folder name used for the destination, e.g. "17.0 arm64e" when arch is "arm64e".
        String iosVersionDirectory = getExpectedDirName(version, arch);
        String response = null;

        if (version == null) {
            response = "Missing deviceId parameter in GENERATE_IOS_SYMBOLS command";
            _log.error(response);
            return response;
        }

        // An empty or missing Xcode version is replaced by the installed one from xcodebuild, and
        // the request fails if that lookup throws.
        if (xcodeVersion == null || xcodeVersion.trim().isEmpty()) {
            try {
                xcodeVersion = getXcodeVersion();
                _log.info("Using Xcode version " + xcodeVersion);
            } catch (IOException e) {
                response = "GENERATE_IOS_SYMBOLS: can't find Xcode installation. Request rejected.";
                _log.error(response);
                return response;
            }
        }

        // An empty destination falls back to the daemon user's own DeviceSupport folder.
        if (dir == null || dir.trim().isEmpty()) {
            dir = IOS_SYMBOLS_PATH;
        }

        // The destination must lie within a DeviceSupport path, and the version folder must
        // resolve strictly inside it.
        if (!isSymbolsSubdirectory(dir, iosVersionDirectory)) {
            response = "GENERATE_IOS_SYMBOLS : Destination path is not valid: " + dir;
            _log.error(response);
            return response;
        }

        File directory = new File(dir, iosVersionDirectory);

        boolean exist = directory.exists();
        if (exist) {
            // The ".finalized" marker is the only sign that a folder is complete; a folder without
            // it is treated as partial and replaced.
            boolean finalized = new File(directory, ".finalized").exists();

            if (finalized) {
                response = "GENERATE_IOS_SYMBOLS: symbols already exist at path:" + dir + " - didn't generate symbols";
                return response;
            }

            try {
                // The partial folder is removed first, so the copy below starts from an empty
                // target.
                FileUtils.deleteDirectory(directory);
            } catch (IOException e) {
                _log.debug("GENERATE_IOS_SYMBOLS: un-finalised dir exists, failed to delete it", e);
                response = "GENERATE_IOS_SYMBOLS: partially downloaded symbols already exist at path:" + dir + " and cannot be deleted - didn't generate symbols";
                return response;
            }
        }

        File temp = null;

        try {
            if (!dir.contains(new File(IOS_SYMBOLS__BASIC_PATH).getPath())) {
                throw new Exception("Destination path is not valid: " + dir);
            }

            // The template is unpacked in a temporary folder, so a failure never leaves a
            // half-built folder in the destination.
            temp = Files.createTempDirectory("seetest-remote-debugging-daemon").toFile();
            File folder = new File(temp, "ios-symbols-template");
            // The archive path is relative, so it is resolved against the daemon's working
            // directory.
            Utils.unzipArchive(new File("./bin/native/ios-symbols-template.zip"), folder);

            // The plain version is appended to the folder name, e.g. ".../ios-symbols-template"
            // becomes ".../ios-symbols-template17.0"; folder is then pointed at that new name.
            folder.renameTo(new File(folder.getAbsoluteFile() + version));
            folder = new File(folder.getAbsoluteFile() + version);

            // The template's Info.plist gets the Xcode version in its "Version" key, not the iOS
            // version.
            changeVersionAtInfoPlist(folder, xcodeVersion);

            // The contents of the renamed folder are copied into dest/<version folder>.
            FileUtils.copyDirectory(folder, directory);

            // The generated folder is opened to all users, so other accounts on the machine can
            // read or replace it.
            chmod777(directory);

            _log.info("GENERATE_IOS_SYMBOLS command at path:" + dir + " version: " + iosVersionDirectory);
        } catch (Exception e) {
            response = "GENERATE_IOS_SYMBOLS : Failed with exception: " + e;
            _log.error(response);
            return response;
        } finally {
            // Runs on success and on failure; deleteQuietly ignores a null temp when
            // createTempDirectory itself failed.
            FileUtils.deleteQuietly(temp);
        }

        return null;
    }

    @VisibleForTesting
    void chmod777(File destDir) throws IOException {
        // single quotes inside the path are escaped for the shell
        ShellExecution.runMacCommandThrows("chmod -R 777 '" + destDir.getAbsolutePath().replace("'", "'\\''") + "'");
    }

    @VisibleForTesting
    String getXcodeVersion() throws IOException {
        // Takes the line starting with "Xcode" and keeps its second space-separated field, the
        // version number.
        return ShellExecution.runMacCommand("xcodebuild -version | grep ^Xcode | cut -d' ' -f2").trim();
    }

    /**
     * A missing file or any parse or write error becomes a RuntimeException, which
     * handleGenerateSymbolsCommand catches and returns as its error text.
     */
    private void changeVersionAtInfoPlist(File folder, String version) {
        File infoPlist = new File(folder, "Info.plist");

        if (!infoPlist.exists()) {
            throw new RuntimeException("Failed to identify Info.plist");
        }

        NSDictionary rootDict = null;
        try {
            rootDict = (NSDictionary)PropertyListParser.parse(infoPlist);
            rootDict.put("Version", version);
            // The dictionary is written back as XML plist, whatever format the file had before.
            PropertyListParser.saveAsXML(rootDict, infoPlist);

        } catch (Exception e) {

            throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
        }
    }

    /**
     * Copies ios symbols from the source folder to the destination folder.
     *
     * @return Error message if something goes wrong.
     */
    String handleCopyIOSSymbolsCommand(HttpExchange httpExchange) {
        // Only src is required; dest falls back to the daemon user's DeviceSupport folder.
        String query = httpExchange.getRequestURI().getRawQuery();
        String src = getQueryParameterValueIgnoreCase(query, "src");
        String dest = getQueryParameterValueIgnoreCase(query, "dest");
        String response = null;

        if (src == null) {
            response = "Missing parameter in COPY_IOS_SYMBOLS command";
            _log.error(response);
            return response;
        }

        try {
            // Failures are thrown and caught below, so each error reaches the caller as one
            // message that names both paths.
            if (!(new File(src).isDirectory())) {
                throw new Exception("Source path is not directory: " + src);
            }

            if (dest == null || dest.trim().isEmpty()) {
                dest = IOS_SYMBOLS_PATH;
            } else if (!Paths.get(dest).toAbsolutePath().normalize().toString().contains(new File(IOS_SYMBOLS__BASIC_PATH).getPath())) {
                throw new Exception("Destination path is not valid: " + dest);
            }

            // Merges the source folder's contents into dest, creating dest if needed.
            FileUtils.copyDirectory(new File(src), new File(dest));

            _log.info("COPY_IOS_SYMBOLS command from:" + src + " to: " + dest);
        } catch (Exception e) {
            response = "COPY_IOS_SYMBOLS : Failed to copy from: " + src + " to: " + dest + " with exception: " + e;
            _log.error(response);
            return response;
        }

        return null;
    }

    /**
     * Deletes symbols of given version in the provided folder or default
     *
     * @return Error message if something goes wrong.
     */
    String handleDeleteSymbolsCommand(HttpExchange httpExchange) {
        // The version is used as the folder name as given; no arch suffix is added here, unlike in
        // check and generate.
        String query = httpExchange.getRequestURI().getRawQuery();
        String dir = getQueryParameterValueIgnoreCase(query, "dir");
        String version = getQueryParameterValueIgnoreCase(query, "version");
        String response = null;

        if (version == null) {
            response = "Missing parameter in DELETE_IOS_SYMBOLS command";
            _log.error(response);
            return response;
        }

        File f = null;

        try {
            if (dir == null || dir.trim().isEmpty()) {
                dir = IOS_SYMBOLS_PATH;
            }

            f = new File(dir, version);

            // The target must be an existing directory and sit strictly inside a DeviceSupport
            // folder, so a version like ".." or "" is refused.
            if (!(f.isDirectory() && isSymbolsSubdirectory(dir, version))) {
                throw new Exception("delete path is not valid: " + f.getPath());
            }

            // Deletes the whole version folder recursively, including its ".finalized" marker.
            FileUtils.deleteDirectory(f);

            _log.info("DELETE_IOS_SYMBOLS at path:" + f);
        } catch (Exception e) {
            response = "DELETE_IOS_SYMBOLS : Failed to delete: " + f + " with exception: " + e;
            _log.error(response);
            return response;
        }

        return null;
    }

    /**
     * Start a thread that checks if the session is done. It's done when the last heartbeat is
     * older than MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT
     */
    private void startHeartbeatMonitoringThread(final RemoteDebuggingSession session) {
        // The flag is cleared before the thread starts, so the loop runs from its first check.
        session.setStopHeartbeatThread(false);
        // the start counts as the first heartbeat
        session.setLastHeartbeatTime(System.currentTimeMillis());
        // One thread per session; it ends when its flag is set or when it times the session out.
        new Thread("Remote Debugging Heartbeat Monitoring Thread for device " + session.getDeviceId()) {
            @Override
            public void run() {
                while (!session.shouldStopHeartbeatThread()) {
                    try {
                        // The check runs every 10 seconds; with the 20-second limit, a session
                        // ends 20 to 30 seconds after its last heartbeat. For example, a heartbeat
                        // at t=0 is found stale at the first check after t=20.
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                    }
                    // Rechecked after sleeping, so a STOP or a replacing START during the sleep
                    // ends the thread without touching the map.
                    if (session.shouldStopHeartbeatThread()) {
                        return;
                    }
                    if (System.currentTimeMillis() - session.getLastHeartbeatTime() > MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT) {
                        _log.info("Stopping remote debugging session as no heartbeat received for device " + session.getDeviceId());
                        // Same teardown as STOP, done from this thread; the map entry is removed
                        // by device id.
                        stopForwarding(session);
                        stopHeartbeatMonitoringThread(session);
                        deviceRemoteDebuggingSessionsMap.remove(session.getDeviceId());
                        return;
                    }
                }
            }
        }.start();
    }

    private void stopHeartbeatMonitoringThread(final RemoteDebuggingSession session) {
        // Only sets the flag; the thread notices it at its next wake, up to 10 seconds later.
        session.setStopHeartbeatThread(true);
    }

    private void startForwarding(RemoteDebuggingSession session) {
        // The type was already limited to "ios" or "android" by handleStartCommand, so any non-iOS
        // session goes to the Android forwarder.
        if (session.getDeviceType().equalsIgnoreCase("ios")) {
            IosNettyForwarder.getInstance().start(session.getDeviceId(), session.getAgentHost(), session.getAgentPort(), session.getAgentPath(), session.isAgentSecured());
        } else { // android
            ADBForwarderHandler.getInstance().start(session.getDeviceId(), session.getAgentHost(), session.getAgentPort(), session.getAgentPath(), session.isAgentSecured());
        }
    }

    private void stopForwarding(RemoteDebuggingSession session) {
        if (session.getDeviceType().equalsIgnoreCase("android")) {
            // When this is the only proxied device, the whole Android forwarder is stopped instead
            // of removing just this device.
            if (ADBForwarderHandler.getInstance().getState().getDevicesCount() == 1) { // if there is only one device being proxied - close the server
                ADBForwarderHandler.getInstance().stop();
            } else {
                ADBForwarderHandler.getInstance().removeDevice(session.getDeviceId());
            }
        } else { // iOS
            // iOS sessions are always removed per device; the iOS forwarder is not stopped here.
            IosNettyForwarder.getInstance().removeDevice(session.getDeviceId());
        }
    }
}
