/*
 * Logs in to the cloud server and prints the names of the user's projects. parseParams parses the
 * flags, then fills missing values from the stored configuration and, for credentials, from
 * console prompts. validateParams checks the result. act then needs exactly one of password or
 * access key, builds a CloudServerCom with it, and prints one project name per line or a message
 * when the list is empty.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.CloudServerCom;
import utils.Configuration;
import utils.Utils;

public class ProjectsListCommand extends Command {

    private static Logger _log = Logger.getLogger(ProjectsListCommand.class);

    @Parameter(names = {"-ip"}, description = "IP of server machine", required = false)
    public String ip;

    /**
     * -1 marks "no -port given", which parseParams uses to decide whether to read the stored port.
     */
    @Parameter(names = {"-port"}, description = "Port", required = false)
    public int port = -1;

    @Parameter(names = {"-username"}, description = "User name", required = false)
    public String userName;

    @Parameter(names = {"-password"}, description = "Password", required = false)
    public String password;

    /**
     * When set, the access key replaces user name and password, and parseParams then neither loads
     * nor prompts for them.
     */
    @Parameter(names = {"-accesskey"}, description = "Access Key (alternative to user/password/project)", required = false)
    public String accessKey = null;

    @Override
    public void act() throws Exception {
        // Comparing the two null tests rejects both "neither given" and "both given". With
        // -accesskey k and -password p, both tests are false, so the command throws.
        if ((accessKey == null) == (password == null)) {
            _log.error("Must provide either password or access key");
            throw new Exception("Must provide either password or access key");
        }
        // The single credential argument is the password if present, else the access key. The last
        // argument, password == null, tells CloudServerCom that the key is being used. secured is
        // the inherited flag.
        CloudServerCom cloudServerCom = new CloudServerCom(ip, port,
                userName, password != null ? password : accessKey, null, secured, password == null);
        Collection<CloudServerProjectInfo> cloudServerProjectInfo = cloudServerCom.getUserProjects();
        final StringBuilder output;
        // Each name is followed by " \n ", so every project after the first starts its line with a
        // space.
        if (cloudServerProjectInfo.size() >= 1) {
            output = new StringBuilder("Available projects are: ");
            output.append(" \n ");
            for (CloudServerProjectInfo info : cloudServerProjectInfo) {
                output.append(info.getName());
                output.append(" \n ");
            }
        } else {
            // Reached when the server returns an empty collection.
            output = new StringBuilder("No available projects for user: " + userName);
        }
        System.out.println(output);
        _log.info(output);
    }

    @Override
    public String getFailureString() {
        return "Failed to get projects list from server";
    }

    @Override
    public String getOperationString() {
        return "Connecting to server, will get projects for user: " + userName;
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.PROJECTS_LIST.toString(), this);
        commander.parse(getArgs());

        // Each value falls back first to the stored configuration and only then to an interactive
        // prompt. Name and password are filled only when no access key is given.
        if (accessKey == null || accessKey.isEmpty()) {
            if (userName == null || userName.isEmpty()) {
                userName = Configuration.getInstance().getUserName();
            }
            if (userName == null || userName.isEmpty()) {
                System.out.println("UserName:");
                userName = Utils.readUserNameFromConsole();
                validateNullOrEmpty(userName, "User name is empty");
            }
            if (password == null || password.isEmpty()) {
                password = Configuration.getInstance().getPassword();
            }
            if (password == null || password.isEmpty()) {
                System.out.println("Password:");
                password = String.valueOf(Utils.readPasswordFromConsole());
                validateNullOrEmpty(password, "Password is empty");
            }
        }
        // The IP falls back only to the stored value; there is no prompt for it.
        if (ip == null || ip.isEmpty()) {
            ip = Configuration.getInstance().getServerIp();
        }
        // -1 means no -port was given; only then is the stored port read.
        if (port == -1) {
            String storedPort = Configuration.getInstance().getServerPort();
            if (storedPort != null && !storedPort.isEmpty()) {
                // The stored port is a decimal string, such as "8090" written by the store
                // command. A non-numeric value makes parseInt throw NumberFormatException.
                port = Integer.parseInt(storedPort);
            }
        }
    }

    @Override
    public void validateParams() {
        // Runs after parseParams, so it checks the values after configuration and prompt
        // fallbacks.
        checkPort(port);
        validateIpAndPort(ip, port);
        // Credentials are required only without an access key, matching the fallback rule in
        // parseParams.
        if (accessKey == null || accessKey.isEmpty()) {
            validateNullOrEmpty(userName, "User Name is empty");
            validateNullOrEmpty(password, "Password is empty");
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

        // -secure and -trustStorePath appear in help but are not declared as fields here; act
        // reads the inherited secured flag.
        OptionBuilder.withDescription("Secure");
        options.addOption(OptionBuilder.create("secure"));

        OptionBuilder.withDescription("Trust Store Path");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("path to trust store");
        options.addOption(OptionBuilder.create("trustStorePath"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));


        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        formatter.printHelp(
                COMMANDS.PROJECTS_LIST + " [-ip <ip>] [-port <port>]"
                                            + " [-secure] [-trustStorePath <path to trust store>]"
                                            + " [-verbose]",
                "Connecting to server for getting projects for current user",
                options, "");
    }
}
