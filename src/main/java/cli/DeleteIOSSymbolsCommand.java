/*
 * Asks the local daemon to delete the iOS symbols for one OS version from a symbols directory.
 * parseParams registers the command and parses -dir and -version; validateParams requires a
 * version; act runs only on macOS. act sends the command name, the absolute directory and the
 * version string to the daemon as a key/value map. An empty or null reply means success; anything
 * else is printed.
 */
package cli;

import com.beust.jcommander.Parameter;

import daemon.RemoteDebuggingHttpCommandsHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class DeleteIOSSymbolsCommand extends Command {
    private static Logger _log = Logger.getLogger(DeleteIOSSymbolsCommand.class);


    @Parameter(names = "-dir", description = "Symbols dir", required = false)
    public String dir;

    @Parameter(names = "-version", description = "Version string", required = true)
    public String version;


    @Override
    public void act() throws Exception {
        validateMacOS();
        Map<String, String> map = new HashMap<>();
        map.put("command", COMMANDS.DELETE_IOS_SYMBOLS.toString());
        String actualDir;
        // Without -dir the daemon's IOS_SYMBOLS_PATH is used, so the request always names a
        // directory; a given dir is made absolute against the CLI's working directory.
        if (dir == null  || dir.isEmpty()) {
            actualDir = RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;
            _log.info("No directory specified. Will use " + actualDir);
        } else {
            actualDir = new File(dir).getAbsolutePath();
        }
        map.put("dir", actualDir);
        // The version string is forwarded unchanged; the help text gives full version with build
        // number, for example 10.0.2 (14A456), as the expected form.
        map.put("version", version);
        String result = Utils.sendRequestToDaemon(map);
        // An empty or null reply is treated as success; any daemon text is shown to the user
        // instead.
        if (result == null || result.isEmpty()){
            System.out.println("Deleted ios symbols");
        }  else {
            System.out.println(result);
        }

    }

    @Override
    public String getFailureString() {
        return "Failed to delete to ios symbols";
    }

    @Override
    public String getOperationString() {
        return "Deleting ios symbols";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.DELETE_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
        // Only the version is required; the directory is optional because act supplies a default.
        validateNullOrEmpty(version, "Version string  is null");
    }


    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("Full Operating System version, including build number, e.g. 10.0.2 (14A456)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("version string");
        options.addOption(OptionBuilder.create("version"));

        OptionBuilder.withDescription("Path to symbols dir");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create("dir"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);

        formatter.printHelp(COMMANDS.DELETE_IOS_SYMBOLS + "  -version <version string> " +
                        "[-dir <path to symbols dir - defaults to ~/Library/Developer/Xcode/iOS DeviceSupport>] " +
                        "[-v]",
                "delete ios symbols", options, "");
    }
}
