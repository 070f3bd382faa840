/*
 * Prompts on the console for a user name and password and saves both through Utils into the
 * application properties file. The prompts happen in act, not parseParams, so nothing on the
 * command line supplies them.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class SetCredentialsCommand extends Command {

    private static Logger _log = Logger.getLogger(SetCredentialsCommand.class);

    /**
     * These fields are not JCommander parameters; act sets them only from console input.
     */
    public String userName = null;
    public String password = null;

    @Override
    public void act() throws Exception {
        System.out.println("UserName:");
        userName = Utils.readUserNameFromConsole();
        validateNullOrEmpty(userName, "User name is empty");
        System.out.println("Password:");
        // The console password is converted from characters to a String before the empty check.
        password = String.valueOf(Utils.readPasswordFromConsole());
        validateNullOrEmpty(password, "Password is empty");
        // Both values are validated before either is stored, so an empty password leaves the
        // stored user name unchanged.
        Utils.storeUserNameAtAppPropFile(userName);
        Utils.storePasswordAtAppPropFile(password);
    }

    @Override
    public String getFailureString() {
        return "Failed to store username and password";
    }

    @Override
    public String getOperationString() {
        return "Storing username and password";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.SET_CREDENTIALS.toString(), this);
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
        formatter.printHelp(COMMANDS.SET_CREDENTIALS + " [-verbose]",
                "Store username and password",
                options, "");
    }
}
