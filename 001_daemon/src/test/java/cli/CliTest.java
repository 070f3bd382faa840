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

import utils.AppPropConst;
import utils.Configuration;
import utils.Utils;

class CliTest {

    @BeforeAll
    static void init() {
        Configuration.getInstance().initConfiguration(Cli.PRODUCT_NAME, false);
    }

    static String run(int expectedCode, String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals(expectedCode, Cli.runCli(args));
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void versionHelpAndUnknownCommand() {
        assertEquals(Cli.VERSION, run(0, "version").trim());
        String help = run(0, "help");
        for (Command.COMMANDS c : Command.COMMANDS.values()) {
            if (c != Command.COMMANDS.NOT_SUPPORTED && c != Command.COMMANDS.DUMMY_CONNECT_TO_SERVER) {
                assertTrue(help.contains("usage: " + c), c + " missing from help");
            }
        }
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
        run(0, "store", "-ip", "127.0.0.1", "-port", "8090", "-project", "p1");
        String stored = Files.readString(Paths.get(Configuration.getInstance().getAppPropPath()));
        assertTrue(stored.contains("server.ip=127.0.0.1") && stored.contains("server.port=8090") && stored.contains("project.name=p1"), stored);

        run(0, "clean");
        assertNull(Utils.getPropFromAppPropFile(AppPropConst.SERVER_IP.toString()));
        assertNull(Utils.getPropFromAppPropFile(AppPropConst.SEEVER_PORT.toString()));
        assertNull(Utils.getPropFromAppPropFile(AppPropConst.PROJECT_NAME.toString()));
    }

    @Test
    void storeChecksIpAndPortTogether() {
        assertTrue(run(-11, "store", "-ip", "127.0.0.1", "-port", "x").contains("invalid parameter"));
        run(-100, "store", "-ip", "127.0.0.1", "-port", "70000");
        run(0, "store", "-port", "8091");
        assertEquals("8091", Utils.getPropFromAppPropFile(AppPropConst.SEEVER_PORT.toString()));
        run(0, "clean");
    }

    @Test
    void portRules() {
        assertEquals("Port is empty", assertThrows(InvalidParameterException.class, () -> Command.checkPort(-1)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Command.checkPort(65536));
        assertEquals(65535, Command.checkPort(65535));
        assertThrows(InvalidParameterException.class, () -> Command.validateUdid(""));
    }

    @Test
    void credentialsAreStoredEncryptedAndReadBack() throws Exception {
        Utils.storeUserNameAtAppPropFile("alice");
        Utils.storePaswordAtAppPropFile("s3cret");
        String stored = Files.readString(Paths.get(Configuration.getInstance().getAppPropPath()));
        assertFalse(stored.contains("alice") || stored.contains("s3cret"), stored);
        assertEquals("alice", Utils.readUserNameFromAppPropFile());
        assertEquals("s3cret", Utils.readPasswordFromAppPropFile());
        run(0, "clean");
        assertNull(Utils.readPasswordFromAppPropFile());
    }

    @Test
    void credentialsWithoutConsoleFail() {
        assertTrue(run(-100, "credentials").contains("Failed to store username and password"));
    }

    @Test
    void repairAndStatusWithoutDaemon() {
        run(0, "repair");
        assertTrue(run(0, "status").contains("Daemon is not running"));
    }
}
