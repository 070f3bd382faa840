/*
 * Starts the program by setting two system properties, then passing a fixed class name, a fixed
 * string, a property table and the command-line arguments to the install4j UnixLauncher.
 */
package install4j.daemon;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

/**
 * Launcher entry point that hands control over to the install4j Unix launcher.
 */
public final class Daemon {
    /**
     * Private, so the class cannot be instantiated from outside and is used only through main.
     */
    private Daemon() {
    }

    public static void main(String[] args) {
        // Both properties are set before UnixLauncher.start, so they are already present while it
        // runs.
        System.setProperty("install4j.launcherId", "3222");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("daemon.Daemon", null, "fec3ed1", getProperties(), args);
    }

    /**
     * Builds a fresh Properties table on each call, with every key and value stored as a string.
     */
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "0");
        properties.setProperty("164", "1");
        properties.setProperty("executablePath", "remoteDebuggingDaemon");
        return properties;
    }
}
