/*
 * Defines the repair command for iOS device connections, with failure and operation strings and
 * help text. Its act only writes an info log line, and it takes no options beyond -v in the help.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class RepairCommand extends Command {

    private static Logger _log = Logger.getLogger(RepairCommand.class);

    @Override
    public void act() throws Exception {
        // This log line is the only step act performs, so the command succeeds unless logging
        // itself throws.
        _log.info("trying to unload and load usbmuxd");
    }

    @Override
    public String getFailureString() {
        return "Failed to repair connection to iOS devices, please check permission";
    }

    @Override
    public String getOperationString() {
        return "Repairing connection to iOS devices";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.REPAIR.toString(), this);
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
        formatter.setWidth(150);
        // The help text says root permission is required. act makes no permission check of its
        // own.
        formatter.printHelp(COMMANDS.REPAIR + " [-verbose]",
                "Fix connection issues with iOS devices(requires root permission)",
                options, "");
    }
}
