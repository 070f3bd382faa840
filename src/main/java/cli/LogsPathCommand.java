/*
 * Prints the configured log file path to standard output and also writes it to the log. Apart from
 * -v in the help text, the command takes no options, and validateParams checks nothing.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Configuration;

public class LogsPathCommand extends Command {

    private static Logger _log = Logger.getLogger(LogsPathCommand.class);

    @Override
    public void act() throws Exception {
        // The path is read from the Configuration singleton twice, once for the console and once
        // for the log line.
        System.out.println(Configuration.getInstance().getLogPath());
        _log.info("log path: " + Configuration.getInstance().getLogPath());
    }

    @Override
    public String getFailureString() {
        return "Failed to get log path";
    }

    @Override
    public String getOperationString() {
        return "Getting log path";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.LOG_PATH.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        // The usage line spells the flag as -verbose, while the option object is created as "v".
        formatter.printHelp(COMMANDS.LOG_PATH + " [-verbose]",
                "Path to log file",
                options, "");
    }
}
