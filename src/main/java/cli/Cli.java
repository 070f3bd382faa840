/*
 * Entry point that loads configuration, starts the daemon in-process if a marker file is present,
 * runs the command named by the first argument and exits with a status code. runCli turns each
 * kind of exception into a Status code, printing help or a message through PrintOuts, and returns
 * 0 on normal completion. VERSION is read from the jar manifest when the class loads.
 */
package cli;

import com.beust.jcommander.ParameterException;
import com.google.common.annotations.VisibleForTesting;

import daemon.DaemonRunner;

import java.io.File;
import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import utils.Configuration;

public final class Cli {

    private static Logger _log = Logger.getLogger(Cli.class);

    public static final String VERSION = initVersion();
    public static final String PRODUCT_NAME = "seetest-remote-debugging-cli";

    public static void main(String[] args) {

        // This must come first, because performCommand reads the log path from Configuration when
        // -v is given.
        Configuration.getInstance().initConfiguration(PRODUCT_NAME, false);

        runRdbProcessIfNeeded();

        System.exit(runCli(args));
    }

    static void runRdbProcessIfNeeded() {
        // The marker file is looked up relative to the working directory, so whether the daemon
        // starts depends on where the CLI is launched from. Only the file's existence matters; its
        // contents are not read.
        File runAsProcess = new File("./bin/runAsProcess.txt");
        if (!runAsProcess.exists()) {
            _log.debug("Not running rdb as a process");
        } else {
            DaemonRunner.runDaemon();
        }
    }

    @VisibleForTesting
    static int runCli(String[] args) {
        Command cmd = null;
        try {
            // Parse arguments and create corresponding commands
            if (emptyParams(args)) {
                // A null or empty argument array and an unknown first word all end here: help is
                // printed and the exit code is -10.
                throw new UnSupportedCommandException();
            }

            // cmd is assigned before performCommand so that the catch blocks can hand the command
            // to PrintOuts.
            cmd = Command.create(args[0]);
            // call command's perform method
            cmd.performCommand(args);
        } catch (UnSupportedCommandException e) {
            // Handle invalid command
            handleInvalidCommand();
            return Command.Status.ERR_INVALID_COMMAND.getCode();

        } catch (ParameterException | InvalidParameterException pe) {    // Handle invalid or missing parameter
            PrintOuts.printParameterException(cmd, pe);
            return Command.Status.ERR_INVALID_PARAMETER.getCode();

        } catch (ConnectException e) {
            return Command.Status.ERR_OPERATION_FAILED.getCode();

        } catch (TimeoutException te) {    // timeout tasks
            PrintOuts.printTimeOutException(cmd, te);
            return Command.Status.ERR_TIMEOUT.getCode();

        } catch (Exception e) {    // other exceptions
            PrintOuts.printException(cmd, e);
            return Command.Status.ERR_OPERATION_FAILED.getCode();
        }
        return Command.Status.SUCCESS.getCode();
    }

    private static boolean emptyParams(String[] args) {
        // Because an unknown first word counts as empty here, Command.create's default branch is
        // never reached from runCli.
        return (args == null || args.length == 0 || Command.COMMANDS.find(args[0]) == Command.COMMANDS.NOT_SUPPORTED);
    }

    private static void handleInvalidCommand() {
        _log.error(Command.Status.ERR_INVALID_COMMAND.getDescription());
        PrintOuts.printHelp();
    }

    private static String initVersion() {
        // This reads the manifest's Implementation-Version attribute, which is null when the class
        // is not loaded from a jar that declares it.
        final String version = Cli.class.getPackage().getImplementationVersion();
        return version == null ? "unknown version" : version;
    }


}
