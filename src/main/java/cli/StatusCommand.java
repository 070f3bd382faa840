/*
 * Reports whether the daemon is running by printing one of two fixed messages. It takes no
 * arguments: parseParams and validateParams are empty and, unlike the other commands, it does not
 * register itself with the commander.
 */
package cli;

import daemon.Daemon;

import forwarder.InterProcessForwarder;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class StatusCommand extends Command {
    @Override
    public void act() throws Exception {
        // The new instance is discarded; only its construction, with the daemon's inter-process
        // port, comes before the static status check.
        new InterProcessForwarder(null, Daemon.INTER_PROCESS_PORT, "", false, null);
        try {
            InterProcessForwarder.validateDaemonStatus();
            System.out.println("Daemon is running");
        } catch (DaemonIsNotRunningException ignore) {
            System.out.println("Daemon is not running. The daemon is required for the proper functionality of the Remote Debugging tool");
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to retrieve status from daemon";
    }

    @Override
    public String getOperationString() {
        return "retrieving status from daemon";
    }

    @Override
    public void parseParams() {

    }

    @Override
    public void validateParams() {

    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        // The "v" option's help description reads "Status".
        OptionBuilder.withDescription("Status");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.STATUS + " [-verbose]",
                "Get daemon status ",
                options, "");
    }
}
