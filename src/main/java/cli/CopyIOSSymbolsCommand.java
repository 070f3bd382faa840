/*
 * Asks the local daemon to copy an iOS symbols folder into a destination folder. parseParams
 * registers the command and parses -src and -dest; validateParams requires src to exist; act then
 * runs only on macOS. act sends the command name and both paths, made absolute, to the daemon as a
 * key/value map. An empty or null reply is read as success; any other reply text is printed as is.
 */
package cli;

import com.beust.jcommander.Parameter;

import daemon.RemoteDebuggingHttpCommandsHandler;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import utils.Utils;

public class CopyIOSSymbolsCommand extends Command {
    private static Logger _log = Logger.getLogger(CopyIOSSymbolsCommand.class);

    @Parameter(names = "-src", description = "Path to symbols folder", required = true)
    public String src;


    @Parameter(names = "-dest", description = "Path to destination folder", required = false)
    public String dest;


    @Override
    public void act() throws Exception {
        validateMacOS();
        Map<String, String> map = new HashMap<>();
        map.put("command", COMMANDS.COPY_IOS_SYMBOLS.toString());
        String actualDir;
        // With no -dest, or an empty one, the daemon's IOS_SYMBOLS_PATH is used and logged, so the
        // request always carries a destination.
        if (dest == null  || dest.isEmpty()) {
            actualDir = RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;
            _log.info("No directory specified. Will use " + actualDir);
        } else {
            actualDir = new File(dest).getAbsolutePath();
        }
        map.put("dest", actualDir);
        // Both paths are resolved against the CLI's working directory before sending, so the
        // daemon gets absolute paths whatever its own working directory is.
        map.put("src", new File(src).getAbsolutePath());
        String result = Utils.sendRequestToDaemon(map);
        // The daemon reports success with an empty or null body; any text it returns is printed
        // instead of the success message.
        if (result == null || result.isEmpty()){
            System.out.println("Copied ios symbols");
        }  else {
            System.out.println(result);
        }

    }

    @Override
    public String getFailureString() {
        return "Failed to copy ios symbols";
    }

    @Override
    public String getOperationString() {
        return "Copy ios symbols";
    }

    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.COPY_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
        validateNullOrEmpty(src, "Source path of symbols is null");
        // The existence check runs on the CLI side, so a missing folder fails before any request
        // reaches the daemon.
        if (! new File(src).exists()) { throw new InvalidParameterException("symbols folder does not exist"); };
    }


    /**
     * Display only: the options built here describe -src, -dest and -v for the help output;
     * JCommander does the real parsing.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("Path to symbols folder");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("src");
        options.addOption(OptionBuilder.create("src"));

        OptionBuilder.withDescription("Path to destination folder");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dest");
        options.addOption(OptionBuilder.create("dest"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);

        formatter.printHelp(COMMANDS.COPY_IOS_SYMBOLS + "  -src <path to symbols folder> [-dest <path to destination folder - defaults to ~/Library/Developer/Xcode/iOS DeviceSupport>] [-verbose]",
                "Upload ios symbols", options, "");
    }
}
