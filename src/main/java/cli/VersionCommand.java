/*
 * Implements the version command: parsing registers it under its name with the commander and
 * parses the arguments, and acting prints Cli.VERSION on a line of its own, which the tests
 * compare after trimming.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Prints the CLI version.
 */
public class VersionCommand extends Command {

    @Override
    public void act() throws Exception {
        System.out.println(Cli.VERSION);
    }

    @Override
    public String getFailureString() {
        return "Failed to get version";
    }

    @Override
    public String getOperationString() {
        return "Getting version";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.VERSION.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
    }

    /**
     * Prints only this command's usage entry with no options, wrapped at 100 columns as in
     * HelpCommand.printHelpHelp.
     */
    public static void printHelpVersion() {
        System.out.println();
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.VERSION.toString(), "Print version", new Options(), "");
    }
}
