/*
 * Implements the help command: parsing registers it under its name with the commander and parses
 * the arguments, and acting prints the help of all commands through PrintOuts.printHelp.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Prints the help of every command.
 */
public class HelpCommand extends Command {

    @Override
    public void act() throws Exception {
        PrintOuts.printHelp();
    }

    @Override
    public String getFailureString() {
        return "Failed to print help";
    }

    @Override
    public String getOperationString() {
        return "Printing help";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.HELP.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
    }

    /**
     * Prints only this command's usage entry, with no options.
     */
    public static void printHelpHelp() {
        System.out.println();
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        // Passing an empty Options gives a usage line with no option list, and the width of 100
        // sets where the text wraps.
        formatter.printHelp(COMMANDS.HELP.toString(), "Print this help", new Options(), "");
    }
}
