/*
 * Asks the daemon whether iOS symbols exist for a given OS version and prints the answer. act
 * first refuses to run on a non-Mac host. It then builds a request map with the version, the
 * command word and, when -dir is given, that directory's absolute path, and sends it with
 * Utils.sendRequestToDaemon. A null or empty reply is reported as success, and any other reply is
 * printed as it is. parseParams must run first so that JCommander fills dir and version.
 */
package cli;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class CheckIOSSymbolsCommand extends Command {

    private static Logger _log = Logger.getLogger(CheckIOSSymbolsCommand.class);

    @Parameter(names = "-dir", description = "Symbols dir", required = false)
    public String dir;

    @Parameter(names = "-version", description = "Full OS version", required = true)
    public String version;

    @Override
    public void act() throws Exception {
        validateMacOS();
        Map<String, String> map = new HashMap<>();
        // An empty -dir is treated the same as no -dir, so no path key is sent at all.
        if (dir != null && !dir.isEmpty()) {
            // The path is resolved against this process's working directory before it is sent, so
            // a relative -dir keeps its meaning on the receiving side.
            map.put("path", new File(dir).getAbsolutePath());
        }

        map.put("version", version);
        map.put("command", COMMANDS.CHECK_IOS_SYMBOLS.toString());
        String result = Utils.sendRequestToDaemon(map);
        // The reply carries the result: no text means the symbols exist, and any text is shown
        // verbatim as the message.
        if (result == null || result.isEmpty()) {
            System.out.println("iOS symbols exist");
        } else {
            System.out.println(result);
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to check if ios symbols exist";
    }

    @Override
    public String getOperationString() {
        return "Check if ios symbols exist";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.CHECK_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
        // Only the version is checked, because dir is optional.
        validateNullOrEmpty(version, "OS version  is null");
    }


    /**
     * The Options built here only format the usage text; parsing is done by JCommander.
     * OptionBuilder keeps static state that create consumes and resets, so each option's
     * withDescription, hasArg and withArgName calls must come directly before its own create.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Full Operating System version, including build number, e.g. 10.0.2 (14A456)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("version");
        options.addOption(OptionBuilder.create("version"));

        OptionBuilder.withDescription("Path to symbols dir [defaults to ~/Library/Developer/Xcode/iOS DeviceSupport]");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create("dir"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        formatter.printHelp(COMMANDS.CHECK_IOS_SYMBOLS + "  -version <o.s version>"
                + " [-dir <path to symbols dir>]"
                + " [-v]",
                "Check if ios symbols existing", options, "");
    }
}
