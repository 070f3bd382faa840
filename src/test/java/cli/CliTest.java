/*
 * End-to-end tests of the CLI: each case calls Cli.runCli with arguments, checks the exit code and
 * captures what it printed. Before all tests, a properties file in the user's home points the
 * stored server at AGENT_PORT, the configuration is loaded, and StandIn is started with serials U1
 * and U3. All tests share that home directory and properties file, which is why cases that store
 * values run clean at the end.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;
import utils.AppPropConst;
import utils.Configuration;
import utils.Utils;

class CliTest {

    /**
     * Port that StandIn listens on; the properties file and the cloud data both use it.
     */
    static final String AGENT_PORT = "18091";

    @BeforeAll
    static void init() throws Exception {
        // stored by an earlier run: the configuration reads them when it starts
        java.nio.file.Path data = Paths.get(System.getProperty("user.home"), Cli.PRODUCT_NAME);
        Files.createDirectories(data);
        // Overwrites the properties file before the configuration reads it, so the tests start
        // from a known server address and with no stored credentials.
        Files.writeString(data.resolve("app.properties"), "server.ip=127.0.0.1\nserver.port=" + AGENT_PORT + "\n");
        Configuration.getInstance().initConfiguration(Cli.PRODUCT_NAME, false);
        startStandIn();
    }

    /**
     * The stand-in agent and cloud, with the shipped data pointing its devices at this port.
     */
    static void startStandIn() throws Exception {
        java.nio.file.Path data = Files.createTempFile("cloud-data", ".json");
        // A plain text replace: every 8090 anywhere in the file becomes 18091.
        Files.writeString(data, Files.readString(Paths.get("stubs/cloud-data.json")).replace("8090", AGENT_PORT));
        // Starts StandIn on AGENT_PORT with serials U1 and U3 and the rewritten cloud data.
        StandIn.main(new String[]{"-port", AGENT_PORT, "-serials", "U1,U3", "-cloud", data.toString()});
    }

    /**
     * Runs the CLI and returns what it printed, on stdout and stderr.
     */
    static String run(int expectedCode, String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both streams go to one buffer, so the text keeps the order in which it was printed.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
        try {
            // Asserting inside the try means the streams are restored even when the exit code is
            // wrong.
            assertEquals(expectedCode, Cli.runCli(args));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return out.toString();
    }

    /**
     * The command with the stand-in's address, then the other arguments.
     */
    static String[] cloud(String command, String... args) {
        String[] all = java.util.Arrays.copyOf(new String[]{command, "-ip", "127.0.0.1", "-port", AGENT_PORT}, 5 + args.length);
        System.arraycopy(args, 0, all, 5, args.length);
        return all;
    }

    @Test
    void versionHelpAndUnknownCommand() {
        assertEquals(Cli.VERSION, run(0, "version").trim());
        String help = run(0, "help");
        for (Command.COMMANDS c : Command.COMMANDS.values()) {
            // NOT_SUPPORTED and DUMMY_CONNECT_TO_SERVER are skipped because help is not expected
            // to list them.
            if (c != Command.COMMANDS.NOT_SUPPORTED && c != Command.COMMANDS.DUMMY_CONNECT_TO_SERVER) {
                assertTrue(help.contains("usage: " + c), c + " missing from help");
            }
        }
        // An unknown command and a missing command both exit with -10 and print exactly the help
        // text.
        assertEquals(help, run(-10, "bogus"));
        assertEquals(help, run(-10));
    }

    @Test
    void logPrintsTheLogFile() {
        assertEquals(Configuration.getInstance().getLogPath(), run(0, "log").trim());
        assertTrue(Configuration.getInstance().getLogPath().startsWith(System.getProperty("user.home")));
    }

    @Test
    void storeThenClean() throws Exception {
        // store writes the ip, port and project into the properties file, which is then read back
        // as plain text.
        run(0, "store", "-ip", "127.0.0.1", "-port", "8090", "-project", "p1");
        String stored = Files.readString(Paths.get(Configuration.getInstance().getAppPropPath()));
        assertTrue(stored.contains("server.ip=127.0.0.1") && stored.contains("server.port=8090") && stored.contains("project.name=p1"), stored);

        // clean removes all three keys.
        run(0, "clean");
        assertNull(Utils.getPropFromAppPropFile(AppPropConst.SERVER_IP.toString()));
        assertNull(Utils.getPropFromAppPropFile(AppPropConst.SEEVER_PORT.toString()));
        assertNull(Utils.getPropFromAppPropFile(AppPropConst.PROJECT_NAME.toString()));
    }

    @Test
    void storeChecksIpAndPortTogether() {
        // A port that is not a number is a parameter error with -11; 70000 is a number but out of
        // range, and fails with -100.
        assertTrue(run(-11, "store", "-ip", "127.0.0.1", "-port", "x").contains("invalid parameter"));
        run(-100, "store", "-ip", "127.0.0.1", "-port", "70000");
        // The port can be stored on its own, without an ip.
        run(0, "store", "-port", "8091");
        assertEquals("8091", Utils.getPropFromAppPropFile(AppPropConst.SEEVER_PORT.toString()));
        run(0, "clean");
    }

    @Test
    void portRules() {
        // -1 counts as empty and throws InvalidParameterException; 65536 is above the range and
        // throws IllegalArgumentException; 65535 is the largest port and is returned unchanged.
        assertEquals("Port is empty", assertThrows(InvalidParameterException.class, () -> Command.checkPort(-1)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Command.checkPort(65536));
        assertEquals(65535, Command.checkPort(65535));
        // An empty udid is invalid.
        assertThrows(InvalidParameterException.class, () -> Command.validateUdid(""));
    }

    @Test
    void credentialsAreStoredEncryptedAndReadBack() throws Exception {
        Utils.storeUserNameAtAppPropFile("alice");
        Utils.storePasswordAtAppPropFile("s3cret");
        String stored = Files.readString(Paths.get(Configuration.getInstance().getAppPropPath()));
        // The file must hold neither the name nor the password in plain text, yet both read back
        // unchanged.
        assertFalse(stored.contains("alice") || stored.contains("s3cret"), stored);
        assertEquals("alice", Utils.readUserNameFromAppPropFile());
        assertEquals("s3cret", Utils.readPasswordFromAppPropFile());
        run(0, "clean");
        // clean removes the stored password as well.
        assertNull(Utils.readPasswordFromAppPropFile());
    }

    @Test
    void credentialsWithoutConsoleFail() {
        // Without an interactive console to prompt on, credentials exits with -100 and prints the
        // failure text.
        assertTrue(run(-100, "credentials").contains("Failed to store username and password"));
    }

    @Test
    void repairAndStatusWithoutDaemon() {
        // repair and status both exit with 0 when no daemon runs, and status says so in its
        // output.
        run(0, "repair");
        assertTrue(run(0, "status").contains("Daemon is not running"));
    }

    @Test
    void projectsOfTheUser() {
        // bob sees Default and Mobile, alice's access key gives Default, and carol has none; a
        // wrong password exits with -100 and the bad-credentials text.
        String projects = run(0, cloud("projects", "-username", "bob", "-password", "bob-pass"));
        assertTrue(projects.contains("Available projects are:") && projects.contains("Default") && projects.contains("Mobile"), projects);
        assertTrue(run(0, cloud("projects", "-accesskey", "alice-key")).contains("Default"));
        assertTrue(run(0, cloud("projects", "-username", "carol", "-password", "carol-pass")).contains("No available projects for user: carol"));
        assertTrue(run(-100, cloud("projects", "-username", "bob", "-password", "wrong")).contains("Failed to connect to cloud server - bad credentials"));
    }

    @Test
    void projectsUseTheStoredServer() {
        // No -ip or -port is given, so the server comes from the properties file written in init.
        assertTrue(run(0, "projects", "-username", "alice", "-password", "alice-pass").contains("Default"));
    }

    @Test
    void connectNeedsAReservedOnlineDevice() {
        // Each connect failure exits with -100: a user with several projects must pick one, U2 is
        // not reserved for alice, U3 is not online, U9 is unknown, and I1 gets the iOS-only-on-Mac
        // text, so this case expects a machine that is not a Mac.
        assertTrue(run(-100, cloud("connect", "-udid", "U2", "-username", "bob", "-password", "bob-pass"))
                .contains("The user must choose project, available projects are: Default, Mobile"));
        assertTrue(run(-100, cloud("connect", "-udid", "U2", "-accesskey", "alice-key")).contains("Device U2 is not reserve for the user: alice"));
        assertTrue(run(-100, cloud("connect", "-udid", "U3", "-username", "alice", "-password", "alice-pass")).contains("Device U3 is not online"));
        assertTrue(run(-100, cloud("connect", "-udid", "U9", "-username", "alice", "-password", "alice-pass")).contains("Failed to find device with udid: U9"));
        assertTrue(run(-100, cloud("connect", "-udid", "I1", "-username", "alice", "-password", "alice-pass")).contains("iOS remote debugging is only supported on Mac machine"));
        // A missing -udid is a parameter error, with exit code -11.
        assertTrue(run(-11, cloud("connect", "-username", "alice", "-password", "alice-pass")).contains("The following option is required: [-udid]"));
    }

    @Test
    void connectWithoutDaemonFails() {
        // U1 passes the cloud checks; with no daemon running, connect still ends with -100.
        run(-100, cloud("connect", "-udid", "U1", "-username", "alice", "-password", "alice-pass"));
    }
}
