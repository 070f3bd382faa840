/*
 * Starts the local daemon. It reads an optional run type from the command line, sets up
 * configuration and logging, and logs the jar manifest. It refuses to run when a local agent is
 * detected, and starts the iOS forwarder only in service mode. It then starts a plain HTTP server
 * and an HTTPS server and registers a shutdown hook that stops both. Finally it blocks in a loop
 * that accepts CLI connections on a loopback port. The queue passed to runDaemon gets true once
 * that CLI socket is bound, so a caller in the same JVM can wait on it.
 */
package daemon;

import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import utils.Configuration;
import utils.RunType;
import utils.Utils;

/**
 * An http daemon which accepts requests from locally running agents or users The application opens two ports: one for http for debug user, one for https to debug agent
 */
public class Daemon {
    public static final Logger log = Logger.getLogger(Daemon.class);

    /**
     * Loopback port where runCliServer accepts CLI connections.
     */
    public static final int INTER_PROCESS_PORT = 29185;
    private static final String REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_PASSWORD = "<keystore-password>";
    private static final String REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_FILENAME = "localhost.jks";

    static final String PRODUCT_NAME = "seetest-remote-debugging-daemon";
    /**
     * Defaults to SERVICE. Only main changes it, through parseRunType, before runDaemon and other
     * classes read it through getRunType.
     */
    private static RunType runType = RunType.SERVICE;

    /**
     * runDaemon normally blocks for good in the accept loop. It returns only when the CLI socket
     * fails, and that nonzero status becomes the process exit code.
     */
    public static void main(String[] args) {
        parseRunType(args);

        // The queue is built here and nothing in main waits on it; it serves callers of runDaemon
        // that need to know when the CLI port is listening.
        int status = runDaemon(new LinkedBlockingDeque<>());
        if (status != 0) {
            System.exit(status);
        }
    }

    private static void parseRunType(String[] args) {
        // Only the form "runtype <value>" with at least two arguments is recognised, ignoring
        // case. For example, {"RunType","process"}, as DaemonRunner passes, sets PROCESS, while
        // {"runtype","foo"} or no arguments leave SERVICE.
        if (args != null && args.length > 1 && args[0].equalsIgnoreCase("runtype")) {
            switch (args[1].toLowerCase()) {
                case "process":
                    runType = RunType.PROCESS;
                    break;
                case "service":
                default:
                    runType = RunType.SERVICE;
                    break;
            }
        }
    }

    public static int runDaemon(BlockingQueue<Boolean> prepared) {
        Configuration.getInstance().initConfiguration(PRODUCT_NAME, true);
        setUpLogging();
        printJarManifest();

        try {
            // A detected agent ends the JVM with code 2 before any port is opened. If the check
            // itself throws, for example on unparsable output, the daemon assumes no agent and
            // continues.
            if (isSomeAgentRunningOnLocalMachine()) {
                log.fatal("Found an agent running locally, cannot forward");
                System.exit(2);
            }
        } catch (Exception e) {
            log.error("Could not get/parse number of running agents via process execution, assuming none", e);
        }

        try {
            if (runType.equals(RunType.SERVICE)) {
                // A failed forwarder init is only logged, so the HTTP servers and the CLI loop
                // still start.
                IosNettyForwarder.getInstance().init();
            } else {
                log.debug("Not running IosNettyForwarder as daemon is running as a process");
            }
        } catch (Exception ex) {
            log.fatal("Could not init IosForwarderHandler.", ex);
        }
        return setupLocalHttpServer(prepared);

    }

    private static int setupLocalHttpServer(BlockingQueue<Boolean> prepared) {
        Utils.loadTrustStoreFromAppProp();

        SimpleHTTPSServer httpServer = new SimpleHTTPSServer();
        // Plain HTTP on 29186 needs no keystore; HTTPS on 29187 is given the keystore file name
        // and password.
        httpServer.start(false, 29186, null, null);

        SimpleHTTPSServer httpsServer = new SimpleHTTPSServer();
        httpsServer.start(true, 29187, REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_PASSWORD, REMOTE_DEBUG_LOCALHOST_HTTPS_KEYSTORE_FILENAME);

        // Stops both servers on JVM exit, including the System.exit calls made elsewhere in the
        // daemon.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            httpServer.stop();
            httpsServer.stop();
        }));
        return new Daemon().runCliServer(prepared);
    }

    private static void setUpLogging() {
        // Instead of catching exceptions in all my threads, Catch them once
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // ThreadDeath is skipped so that threads ended through Thread.stop are not logged as
            // errors.
            if (!(e instanceof ThreadDeath)) {
                log.error(String.format("Exception in thread %s", t.getName()), e);
            }
        });

        // From here on, text that reaches print(String) on stderr or stdout is written to the real
        // stream and also logged at error or info level.
        System.setErr(errorStreamLoggingProxy(System.err));
        System.setOut(outputStreamLoggingProxy(System.out));
    }

    private static PrintStream errorStreamLoggingProxy(PrintStream realPrintStream) {
        // The superclass wraps the same real stream, so methods that are not overridden write to
        // it directly without logging.
        return new PrintStream(realPrintStream) {
            @Override
            public void print(String string) {
                realPrintStream.print(string);
                log.error(string);
            }
        };
    }

    private static PrintStream outputStreamLoggingProxy(PrintStream realPrintStream) {
        return new PrintStream(realPrintStream) {
            @Override
            public void print(String string) {
                realPrintStream.print(string);
                log.info(string);
            }
        };
    }

    private static void printJarManifest() {
        try {
            // The code source location is the jar or class directory that Daemon was loaded from.
            URI ourCodeBaseURI = Daemon.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            if (!ourCodeBaseURI.getScheme().equals("file")) {
                log.warn("We are not running from file. Cannot print jar manifest.");
                return;
            }

            File ourCodeBaseFile = new File(ourCodeBaseURI).getCanonicalFile();
            // The manifest is read only from a local .jar. Running from a classes directory, for
            // example, logs a warning and returns.
            if (!ourCodeBaseFile.getName().endsWith(".jar")) {
                log.warn("We are not running from jar file. Cannot print jar manifest.");
                return;
            }

            try (JarFile ourJar = new JarFile(ourCodeBaseFile)) {
                Manifest manifest = ourJar.getManifest();
                Attributes attrs = manifest.getMainAttributes();
                log.debug("Printing jar Manifest attributes:");
                // Each main attribute is logged at debug level. Any failure, including a jar with
                // no manifest, is caught below and only logged.
                for (Object o : attrs.keySet()) {
                    Attributes.Name attrName = (Attributes.Name) o;
                    String attrValue = attrs.getValue(attrName);
                    log.debug(attrName + ": " + attrValue);
                }
            }
        } catch (Exception e) {
            log.warn("Cannot print jar manifest.", e);
        }
    }

    private int runCliServer(BlockingQueue<Boolean> listening) {
        UserDebugConnection connection;

        try {
            // A backlog of 0 makes ServerSocket use its default. getByName(null) gives the
            // loopback address, so only local clients can connect.
            ServerSocket serverSocket = new ServerSocket(INTER_PROCESS_PORT, 0, InetAddress.getByName(null));
            // Readiness is signalled only after the bind succeeds. If the bind fails, nothing is
            // added and the method returns 1.
            listening.add(true);
            //noinspection InfiniteLoopStatement
            while (true) {
                // Each accepted socket gets its own UserDebugConnection. The loop is left only
                // through an IOException.
                connection = new UserDebugConnection(serverSocket.accept());
                connection.startRead();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // without its CLI port the daemon cannot serve sessions, so it reports the failure
            return 1;
        }
    }

    public static String getVersion() {
        // The implementation version comes from the jar manifest and is null when running from
        // classes, hence the fallback text.
        String version = Daemon.class.getPackage().getImplementationVersion();
        if (version == null) {
            return "unknown version";
        }
        return version;
    }

    private static boolean isSomeAgentRunningOnLocalMachine() throws Exception {
        // Both commands print a count: on Windows, the number of RUNNING state lines for a
        // service; elsewhere, the number of matching processes, which is 0 or 1 because pgrep -n
        // picks at most one. The brackets in the pattern keep it from matching the shell's own
        // command line.
        String[] cmd = SystemUtils.IS_OS_WINDOWS
                ? new String[]{"cmd.exe", "/c", "sc query ecaservice | find \"STATE\" | find /C \"RUNNING\""}
                : new String[]{"/bin/sh", "-c", "pgrep -fn '[m]oduleName=.*cloudagent' | wc -l"};

        Process p = new ProcessBuilder().command(cmd).directory(null).start();

        try (InputStream in = p.getInputStream()) {
            // Waits at most five seconds, then reads output until the stream closes. Output that
            // is not a number throws NumberFormatException.
            p.waitFor(5, TimeUnit.SECONDS);
            String result = IOUtils.toString(in);
            return Integer.parseInt(result.trim()) > 0;
        } finally {
            // A process still alive after the read is destroyed so it does not linger.
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }

    public static RunType getRunType() {
        return runType;
    }
}
