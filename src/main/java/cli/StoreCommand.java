/*
 * Saves default server IP, port and project name into the application properties file through
 * Utils. Each one is written only when given on the command line. Other commands, such as the
 * projects list, later read these values as fallbacks when their own flags are missing.
 */
package cli;

import com.beust.jcommander.Parameter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class StoreCommand extends Command {

    private static Logger _log = Logger.getLogger(StoreCommand.class);

    @Parameter(names = {"-ip"}, description = "IP of server machine", required = false)
    public String ip;

    /**
     * -1 means "no -port given"; act uses the same sentinel to skip storing the port.
     */
    @Parameter(names = {"-port"}, description = "Port", required = false)
    public int port = -1;


    @Parameter(names = {"-project"}, description = "Project Name", required = false)
    public String projectname = null;

    @Override
    public void act() throws Exception {
        // A null or empty IP is skipped, so storing other values never clears a previously stored
        // IP.
        if (ip != null && !ip.isEmpty()) {
            Utils.storePropertyAtAppPropFile(StoredData.SERVER_IP.toString(), ip);
        }
        if (port != -1) {
            // The port is stored as a decimal string, so 8090 becomes "8090", which the projects
            // list command reads back with Integer.parseInt.
            Utils.storePropertyAtAppPropFile(StoredData.SEEVER_PORT.toString(), "" + port);
        }
        if (projectname !=null && !projectname.isEmpty()) {
            Utils.storePropertyAtAppPropFile(StoredData.PROJECT_NAME.toString(), projectname);
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to store default data";
    }

    @Override
    public String getOperationString() {
        return "Store default data";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.STORE.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
        // Validation runs only when both IP and port are given. An IP alone, or a port alone, is
        // stored without this check.
        if (ip != null && port != -1) {
            validateIpAndPort(ip, port);
        }
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Cloud server IP");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("cloud server ip");
        options.addOption(OptionBuilder.create("ip"));

        OptionBuilder.withDescription("Port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("port");
        options.addOption(OptionBuilder.create("port"));

        OptionBuilder.withDescription("Project Name");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("project name");
        options.addOption(OptionBuilder.create("project"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.STORE + "  [-ip <ip>] [-port <port>] [-project <project name>]"
                                            + " [-verbose]",
                "Store default data",
                options, "");
    }
}
