/*
 * Holds static console helpers that the CLI uses to report failed commands and to print the full
 * help. Each error printer writes the command's failure string and a Command.Status label to
 * standard output, writes the exception message to standard error, and logs a warning. printHelp
 * prints a version header, then calls every listed command's own printHelp in a fixed order.
 */
package cli;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class PrintOuts {

    private static Logger _log = Logger.getLogger(PrintOuts.class);

    /**
     * Used for invalid parameters: the status shown is ERR_INVALID_PARAMETER and the log line
     * holds only the exception.
     */
    public static void printParameterException(Command cmd, Exception pe) {

        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_INVALID_PARAMETER);
        System.err.println("\t" + pe.getMessage());
        _log.warn(pe);
    }

    public static void printTimeOutException(Command cmd, TimeoutException te) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_TIMEOUT);
        System.err.println("\t" + te.getMessage());
        _log.warn(te);
    }

    /**
     * The general failure path adds a full stack trace on standard error, and its warning log
     * carries the failure string along with the exception.
     */
    public static void printException(Command cmd, Exception e) {
        System.out.println("-- Error: " + cmd.getFailureString());
        System.out.println("\t" + Command.Status.ERR_OPERATION_FAILED);
        System.err.println("\t" + e.getMessage());
        e.printStackTrace(System.err);
        _log.warn(cmd.getFailureString(), e);
    }

    public static void printConnectionSuccessMessage(String udid) {
        System.out.println("Established Remote Debugging Connection with Device " + udid);
    }

    /**
     * The order of these calls is the order sections appear in the help output, so a new command's
     * printHelp must be added here to appear at all.
     */
    public static void printHelp() {
        printHeader();
        HelpCommand.printHelpHelp();
        VersionCommand.printHelpVersion();
        ConnectToServerCommand.printHelp();
        ProjectsListCommand.printHelp();
        RepairCommand.printHelp();
        LogsPathCommand.printHelp();

        SetCredentialsCommand.printHelp();
        StoreCommand.printHelp();
        CleanAllStoredDataCommand.printHelp();

        CheckIOSSymbolsCommand.printHelp();
        CopyIOSSymbolsCommand.printHelp();
        GenerateIOSSymbolsCommand.printHelp();
        DeleteIOSSymbolsCommand.printHelp();
        StatusCommand.printHelp();
        StopRDB.printHelp();
        StartRDB.printHelp();
    }

    private static void printHeader() {
        System.out.println();
        // The header shows Cli.VERSION between fixed dashes.
        System.out.println("------ seetest-remote-debugging-cli " + Cli.VERSION + " ------");
        System.out.println();
    }
}
