/*
 * Makes sure a daemon of this jar's version is running. It talks to the daemon through
 * Utils.sendRequestToDaemon with a map whose "command" key names the request. runDaemon first asks
 * IS_ALIVE. If a daemon answers, it compares the reported version with this jar's implementation
 * version and either keeps that daemon or sends STOP_RDB and waits up to 15 seconds for it to go.
 * Otherwise it starts a new JVM running Daemon in process mode, drains its output into the log on
 * two threads, and polls IS_ALIVE until the daemon answers or 30 seconds pass.
 */
package daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SleepingBeauty;
import utils.Utils;

public class DaemonRunner {

    private static final Logger log = LoggerFactory.getLogger(DaemonRunner.class);

    public static final String COMMAND = "command";

    /**
     * Any IOException, such as nothing listening, counts as not running. Only a reply equal to
     * ALIVE counts as running.
     */
    public static boolean findIfProcessRunning() {
        Map<String, String> map = new HashMap<>();
        map.put(COMMAND, RemoteDebuggingHttpCommandsHandler.Command.IS_ALIVE.name());
        String result;
        try {
            result = Utils.sendRequestToDaemon(map);
        } catch (IOException e) {
            return false;
        }
        return RemoteDebuggingHttpCommandsHandler.ALIVE.equals(result);
    }

    /**
     * A failed request and a null or empty reply both give "unknown", so callers never get null.
     */
    public static String getRDBVersion() {
        Map<String, String> map = new HashMap<>();
        map.put(COMMAND, RemoteDebuggingHttpCommandsHandler.Command.GET_VERSION.name());
        String result;
        try {
            result = Utils.sendRequestToDaemon(map);
        } catch (IOException e) {
            return "unknown";
        }
        if (result == null || result.isEmpty()) {
            return "unknown";
        }
        return result;
    }

    /**
     * The stop request's reply and failures are ignored. The method polls IS_ALIVE once a second
     * until it fails or 15 seconds pass, and returns either way without saying which.
     */
    public static void killOldRDB() {
        Map<String, String> map = new HashMap<>();
        map.put(COMMAND, RemoteDebuggingHttpCommandsHandler.Command.STOP_RDB.name());

        try {
            Utils.sendRequestToDaemon(map);
        } catch (IOException e) {
            // ignored, the loop below checks whether the daemon stopped
        }

        long stop = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < stop && findIfProcessRunning()) {
            log.debug("Waiting for rdb to stop");
            SleepingBeauty.sleep(1000);
        }
    }

    private static boolean verifyLatestVersionRunning() {
        String runningVersion = getRDBVersion();
        // When this jar has no implementation version, the local value is null and never equals
        // the reply, so the running daemon is treated as outdated and replaced.
        if (runningVersion.equals(DaemonRunner.class.getPackage().getImplementationVersion())) {
            log.debug("RDB running with latest version: {}", runningVersion);
            return true;
        }
        log.debug("RDB version: {} not running with latest version: {}", runningVersion, DaemonRunner.class.getPackage().getImplementationVersion());
        return false;
    }

    /**
     * Returns without starting anything when an up-to-date daemon answers. Otherwise it stops any
     * older daemon and starts a new one.
     */
    public static void runDaemon() {
        if (findIfProcessRunning()) {
            if (verifyLatestVersionRunning()) {
                log.debug("RDB was running with latest version");
                return;
            }
            log.debug("killing old RDB");
            killOldRDB();
        }
        log.debug("Start running RDB as process");
        runInDifferentProcess();
    }

    /**
     * Reads a stream line by line until it ends and hands each line to the consumer, so the
     * child's output pipes keep being drained.
     */
    static class StreamGobbler implements Runnable {
        private InputStream inputStream;
        private Consumer<String> consumeInputLine;


        public StreamGobbler(InputStream inputStream, Consumer<String> consumeInputLine) {
            this.inputStream = inputStream;
            this.consumeInputLine = consumeInputLine;
        }

        public void run() {
            new BufferedReader(new InputStreamReader(inputStream))
                    .lines()
                    .forEach(consumeInputLine);
        }
    }


    private static void runInDifferentProcess() {
        // The deadline is fixed before the child starts, so the 30 seconds include JVM startup.
        long timeout = System.currentTimeMillis() + 30000;
        Process process = null;
        try {

            // Builds "java", then the options from the file, then this JVM's classpath, the main
            // class and the run-type arguments. For example: java -Xmx512m -cp <cp> daemon.Daemon
            // RunType process.
            String[] commands = {"java"};
            commands = ArrayUtils.addAll(commands, loadVmOptions("remoteDebugLauncher.vmoptions").toArray(new String[0]));
            commands = ArrayUtils.addAll(commands, new String[]{
                    "-cp",
                    System.getProperty("java.class.path"),
                    Daemon.class.getName(),
                    "RunType",
                    "process"
            });
            process = Runtime.getRuntime().exec(commands);

            // Child stderr lines go to the error log and stdout lines to the info log. Each thread
            // ends when its stream closes.
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), log::error);
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), log::info);

            new Thread(errorGobbler).start();
            new Thread(outputGobbler).start();

            // Checks every 5 seconds, so about six checks fit before the deadline. Reaching the
            // deadline only logs a warning and leaves the child running.
            while (System.currentTimeMillis() < timeout) {
                if (findIfProcessRunning()) {
                    log.debug("Process is running, we can start running commands");
                    return;
                }
                SleepingBeauty.sleep(5000);
            }

            log.warn("Could not connect to Daemon after 30 seconds");
        } catch (Exception e) {
            log.error("Failed to start Daemon", e);
            if (process != null) {
                process.destroyForcibly();
            }
            System.exit(1);
        }
    }

    /**
     * The path is relative to the working directory. Lines that are blank or start with # after
     * trimming are dropped; kept lines are not trimmed. A missing or unreadable file gives an
     * empty list, so the child starts with no extra options.
     */
    private static List<String> loadVmOptions(String fileName) {
        File vmOptionsFile = new File(fileName);
        if (!vmOptionsFile.exists()) {
            log.warn("Could not find file: {}, will not load vmoptions", fileName);
            return Collections.emptyList();
        }

        try {
            return Files.readAllLines(vmOptionsFile.toPath())
                    .stream()
                    .filter(line -> !line.trim().isEmpty() && !line.trim().startsWith("#"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Failed to read vmoptions file", e);
            return Collections.emptyList();
        }
    }
}
