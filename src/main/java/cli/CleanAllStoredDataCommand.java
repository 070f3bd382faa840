/*
 * Deletes all locally stored data through Utils.cleanAllStoredData. The command has no parameters
 * of its own beyond the inherited flags, so validateParams has nothing to check.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class CleanAllStoredDataCommand extends Command {

    private static Logger _log = Logger.getLogger(CleanAllStoredDataCommand.class);

    @Override
    public void act() throws Exception {
        Utils.cleanAllStoredData();
    }

    @Override
    public String getFailureString() {
        return "Failed to clean stored data";
    }

    @Override
    public String getOperationString() {
        return "Cleaning stored data";
    }

    @Override
    public void parseParams() {
        // Registering under the clean word lets the commander accept that word as the first
        // argument and bind the inherited flags to this object.
        commander.addCommand(COMMANDS.CLEAN_STORED_DATA.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        // Only -v is listed, although parsing also accepts the inherited -timeout, -secure and
        // -trustStorePath flags.
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.CLEAN_STORED_DATA
                        + " [-verbose]",
                "Clean all stored data(including credentials) ", options, "");
    }

}
