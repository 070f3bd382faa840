/*
 * Starts the command-line program through the install4j launcher runtime. main sets two system
 * properties, then hands UnixLauncher.start a fixed class name, mode string, identifier, the
 * settings built by getProperties and the unchanged command-line arguments.
 */
package install4j.cli;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Cli {
    private Cli() {
    }

    public static void main(String[] args) {
        // Both properties are set before start is called, so they already exist when the launcher
        // runs.
        System.setProperty("install4j.launcherId", "3624");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("cli.Cli", "launch", "a19cbfb", getProperties(), args);
    }

    // Launcher settings handed to the install4j runtime on start.
    private static Properties getProperties() {
        // A new Properties object is built on each call, and every key and value in it is a fixed
        // string literal.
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
        properties.setProperty("executablePath", "rdb");

        return properties;
    }
}
