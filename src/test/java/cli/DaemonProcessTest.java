/*
 * Starts one daemon as a separate process through the CLI's start_rdb command before all tests and
 * stops it with stop_rdb after them, so every test talks to the same live daemon over its HTTP,
 * HTTPS, CLI and adb ports. Setup writes a VM options file and an app.properties under the shared
 * user home, so the daemon process gets the same home and serves adb on ADB_PORT. CliTest supplies
 * the agent and the CLI runner, whose first argument is the expected exit code. The tests share
 * the daemon, its sessions and the symbols folder, so the session tests stop the U1 session they
 * start.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import daemon.Daemon;
import daemon.DaemonRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utils.Configuration;
import utils.Utils;

/**
 * The daemon started by the CLI as its own process, then its HTTP and HTTPS commands.
 */
class DaemonProcessTest {

    /**
     * Written in setup and deleted in stopDaemon's finally block, so it is removed even when
     * stop_rdb or its check fails.
     */
    private static final File VM_OPTIONS = new File("remoteDebugLauncher.vmoptions");
    /**
     * The port the daemon serves adb clients on, passed to it through app.properties; it differs
     * from the 15037 used by the in-process daemon test.
     */
    private static final int ADB_PORT = 15038;
    /**
     * Symbols destination the daemon accepts; the checks with the "outside" folder show that other
     * destinations are refused.
     */
    private static final String SYMBOLS = System.getProperty("user.home") + "/Library/Developer/Xcode/iOS DeviceSupport";

    @BeforeAll
    static void startDaemon() throws Exception {
        // Runs before anything reads Configuration, such as the log path read in the connect test.
        Configuration.getInstance().initConfiguration(Cli.PRODUCT_NAME, false);
        // the daemon process keeps its data under the same temporary home
        Files.writeString(VM_OPTIONS.toPath(), "-Duser.home=" + System.getProperty("user.home") + "\n\n");
        Path daemonData = Paths.get(System.getProperty("user.home"), "seetest-remote-debugging-daemon");
        Files.createDirectories(daemonData);
        // Without this property, adbDevices below would not reach the adb listener of this daemon.
        Files.writeString(daemonData.resolve("app.properties"), "daemon.adb.server.port=" + ADB_PORT + "\n");
        // The agent must be listening before any session starts; start_rdb is then expected to
        // exit with 0.
        CliTest.startStandIn();
        CliTest.run(0, "start_rdb");
    }

    @AfterAll
    static void stopDaemon() {
        try {
            CliTest.run(0, "stop_rdb");
            // Confirms that stop_rdb ended the process and did not only answer.
            assertFalse(DaemonRunner.findIfProcessRunning());
        } finally {
            VM_OPTIONS.delete();
        }
    }

    /**
     * Pairs the arguments as key, value, key, value; the LinkedHashMap keeps their order, a
     * duplicate key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException
     * at the last key.
     */
    static String command(String... keysAndValues) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Utils.sendRequestToDaemon(map);
    }

    @Test
    void statusAndSimpleCommands() throws Exception {
        assertTrue(CliTest.run(0, "status").contains("Daemon is running"));
        assertEquals("ALIVE", command("command", "is_alive"));
        // A plain GET on the daemon's HTTP port checks the status code without going through
        // Utils.sendRequestToDaemon.
        assertEquals(200, ((HttpURLConnection) new URL("http://localhost:29186/?command=is_alive").openConnection()).getResponseCode());
        assertEquals(Cli.VERSION, command("command", "get_version"));
        assertEquals("Connection to website is now approved in your browser!", command("command", "TEST"));
        assertEquals("Unknown Command", command("command", "nothing"));
        // A request with no "command" key gets the same answer as an unknown command.
        assertEquals("Unknown Command", command("other", "x"));
    }

    @Test
    void aSecondDaemonExitsWithoutItsCliPort() throws Exception {
        // Starts a second daemon JVM with the same home and classpath while the first one holds
        // its ports; its output is discarded so a full pipe cannot block it.
        Process second = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                Daemon.class.getName(), "RunType", "process").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // waitFor returns false on timeout; exit value 1 is the expected result when the CLI
            // port is already taken.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second daemon runs on without its CLI port");
            assertEquals(1, second.exitValue());
        } finally {
            // Kills the process if an assertion failed while it was still running.
            second.destroyForcibly();
        }
    }

    @Test
    void httpsAnswersWithTheLocalhostKey() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The trust manager checks only that the leaf certificate's subject is exactly
        // CN=localhost; an assertion error thrown inside checkServerTrusted ends the handshake.
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
                assertEquals("CN=localhost", c[0].getSubjectX500Principal().getName());
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // The HTTPS port answers "test" with the same text that the HTTP port gives for "TEST", so
        // the command name is matched regardless of case.
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:29187/?command=test").openConnection();
        con.setSSLSocketFactory(ssl.getSocketFactory());
        try (InputStream in = con.getInputStream()) {
            assertEquals("Connection to website is now approved in your browser!", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void symbolsUploadCheckGenerateDelete() throws Exception {
        Path src = Files.createTempDirectory("symbols");
        // One file at 16.0/Symbols/lib, copied by upload_symbols into the same layout under
        // SYMBOLS.
        Files.createDirectories(src.resolve("16.0/Symbols"));
        Files.writeString(src.resolve("16.0/Symbols/lib"), "x");

        // An empty answer means success for the symbols commands.
        assertEquals("", command("command", "upload_symbols", "src", src.toString(), "dest", SYMBOLS));
        assertTrue(new File(SYMBOLS, "16.0/Symbols/lib").isFile());
        // check_symbols answers JSON with the path and whether the folder for that version exists.
        assertEquals("{\"path\":\"" + SYMBOLS + "\",\"exists\":true}", command("command", "check_symbols", "path", SYMBOLS, "version", "16.0"));
        assertTrue(command("command", "check_symbols", "path", SYMBOLS, "version", "9.9").contains("\"exists\":false"));

        // generate_symbols creates the version folder with a .finalized marker and an Info.plist
        // that holds the xcodeVersion; a second call for the same version is refused.
        assertEquals("", command("command", "generate_symbols", "dest", SYMBOLS, "version", "17.1", "xcodeVersion", "15.2"));
        assertTrue(new File(SYMBOLS, "17.1/.finalized").exists());
        assertTrue(Files.readString(Paths.get(SYMBOLS, "17.1", "Info.plist")).contains("<string>15.2</string>"));
        assertTrue(command("command", "generate_symbols", "dest", SYMBOLS, "version", "17.1", "xcodeVersion", "15.2").contains("symbols already exist"));
        // With arch arm64e the folder name becomes "17.2 arm64e".
        assertTrue(command("command", "generate_symbols", "dest", SYMBOLS, "version", "17.2", "arch", "arm64e", "xcodeVersion", "15.2").isEmpty());
        assertTrue(new File(SYMBOLS, "17.2 arm64e/Info.plist").exists());

        assertEquals("", command("command", "delete_symbols", "dir", SYMBOLS, "version", "17.1"));
        assertFalse(new File(SYMBOLS, "17.1").exists());
        // ".." would point above SYMBOLS, so the daemon refuses it and 16.0 is still there
        // afterwards.
        assertTrue(command("command", "delete_symbols", "dir", SYMBOLS, "version", "..").contains("delete path is not valid"));
        assertTrue(new File(SYMBOLS, "16.0").exists());

        Path outside = Files.createTempDirectory("outside");
        assertTrue(command("command", "upload_symbols", "src", src.toString(), "dest", outside.toString()).contains("Destination path is not valid"));
        assertTrue(command("command", "generate_symbols", "dest", outside.toString(), "version", "1", "xcodeVersion", "1").contains("Destination path is not valid"));
        // An empty listing shows that both refusals came before anything was written.
        assertEquals(0, outside.toFile().list().length);
        // Removes the symbols folder so later runs start without it.
        FileUtils.deleteDirectory(new File(SYMBOLS));
    }

    @Test
    void symbolCommandsOfTheCliNeedMacOS() {
        // The CLI command is expected to fail with exit code -100 and the failure message.
        assertTrue(CliTest.run(-100, "check_symbols", "-version", "16.0").contains("Failed to check if ios symbols exist"));
    }

    /**
     * Runs a session command with a timeout; once it says the session is established the daemon
     * serves the device, and when it ends the daemon drops it.
     */
    private static void assertSessionHeld(String... args) throws Exception {
        // A one-element array lets the lambda store runCli's exit code.
        int[] code = new int[1];
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Replaces the process-wide System.out with autoflush, so the polling loop sees the
        // "Established" line as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        try {
            Thread session = new Thread(() -> code[0] = Cli.runCli(args));
            session.start();
            // Polls up to 500 × 10 ms = 5 s for the session to be established.
            for (int i = 0; i < 500 && !out.toString().contains("Established"); i++) {
                Thread.sleep(10);
            }
            // Queried while the session, with its 4-second timeout, still holds the device.
            String devices = adbDevices();
            assertTrue(out.toString().contains("Established Remote Debugging Connection with Device U1"), out.toString());
            assertTrue(devices.contains("U1\tdevice"), devices);
            // Waits up to 20 s; runCli is expected to return ERR_TIMEOUT once -timeout elapses.
            session.join(20000);
        } finally {
            // Restored before the exit code is checked, so failures print to the real console.
            System.setOut(oldOut);
        }
        assertEquals(Command.Status.ERR_TIMEOUT.getCode(), code[0]);
        // Gives the daemon up to 50 × 100 ms = 5 s to drop U1; the empty result is also what
        // adbDevices returns when the port refuses connections.
        for (int i = 0; i < 50 && adbDevices().contains("U1"); i++) {
            Thread.sleep(100);
        }
        assertEquals("", adbDevices());
    }

    /**
     * Sends one smart-socket request, where "000c" is the hex length 12 of "host:devices", and
     * reads until the daemon closes; any IOException, including a refused connection, yields "".
     */
    private static String adbDevices() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", ADB_PORT)) {
            socket.getOutputStream().write("000chost:devices".getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    void connectHoldsTheSessionOrReportsTheDaemonsRefusal() throws Exception {
        assertSessionHeld(CliTest.cloud("connect", "-udid", "U1", "-username", "alice", "-password", "alice-pass", "-timeout", "4"));

        // A start from the web-site path holds U1, so the CLI connect below must be refused.
        assertEquals("", command("command", "start", "type", "android", "host", "127.0.0.1", "port", CliTest.AGENT_PORT, "udid", "U1"));
        try {
            // The refusal appears only in the log file, not in the CLI output.
            String printed = CliTest.run(-100, CliTest.cloud("connect", "-udid", "U1", "-accesskey", "alice-key"));
            assertFalse(printed.contains("Established"), printed);
            assertTrue(Files.readString(Paths.get(Configuration.getInstance().getLogPath())).contains("Failed to connect to RDB daemon: Device U1 is already under remote debug"));
        } finally {
            // Stops U1 in finally so the held device does not carry over into other tests.
            command("command", "stop", "udid", "U1");
        }
    }

    @Test
    void dummyConnectGoesThroughTheAgentPath() throws Exception {
        // Runs the same holding checks with dummy_connect, which takes an agent path and an access
        // key.
        assertSessionHeld(CliTest.cloud("dummy_connect", "-udid", "U1", "-agentPath", "agent/path", "-accesskey", "alice-key", "-timeout", "4"));
    }
}
