/*
 * Forwards a request to the daemon to generate iOS symbols. In act, a string map carries the
 * command name, the destination directory, the OS version and, when given, the Xcode version, and
 * Utils.sendRequestToDaemon sends it. An empty or null reply is reported as success, and any other
 * reply is printed as it stands. Fields are filled by JCommander in parseParams, and
 * validateParams checks them before act runs.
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

public class GenerateIOSSymbolsCommand extends Command {

    private static Logger _log = Logger.getLogger(GenerateIOSSymbolsCommand.class);

    @Parameter(names = {"-dest"}, description = "Destination symbols dir", required = false)
    public String destDir;
    @Parameter(names = {"-os_version"}, description = "iOS version string", required = true)
    public String iOSVersion;
    @Parameter(names = {"-xcode_version"}, description = "Xcode version string", required = false)
    public String xcodeVersion;

    @Override
    public void act() throws Exception {
        validateMacOS();
        // Request keys are command, dest, version and, optionally, xcodeVersion; the receiver
        // reads these exact strings.
        Map<String, String> map = new HashMap<>();
        map.put("command", Command.COMMANDS.GENERATE_IOS_SYMBOLS.toString());
        String actualDir;
        // A null or empty -dest falls back to the shared default symbols path rather than the
        // current directory.
        if (destDir == null || destDir.isEmpty()) {
            actualDir = RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;
            _log.info("No directory specified. Will use " + actualDir);
        } else {
            // A relative path is resolved against this process's working directory, so "syms" run
            // from /tmp is sent as /tmp/syms. The receiver then never has to resolve relative
            // paths itself.
            actualDir = new File(destDir).getAbsolutePath();
        }
        map.put("dest", actualDir);
        map.put("version", iOSVersion);
        // Only null is skipped, so an empty -xcode_version string is still sent, unlike -dest.
        if (xcodeVersion != null) {
            map.put("xcodeVersion", xcodeVersion);
        }
        String result = Utils.sendRequestToDaemon(map);
        if (result == null || result.isEmpty()) {
            System.out.println("Generated ios symbols");
        } else {
            System.out.println(result);
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to generate to ios symbols";
    }

    @Override
    public String getOperationString() {
        return "Generating ios symbols";
    }

    @Override
    public void parseParams() {
        // Registering this object under the command name lets JCommander write the @Parameter
        // fields when getArgs() is parsed.
        commander.addCommand(Command.COMMANDS.GENERATE_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
        validateNullOrEmpty(iOSVersion, "OS version string  is null");
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        // OptionBuilder keeps static state, so each withDescription/hasArg/withArgName group must
        // come right before its create call, which uses and resets that state.
        OptionBuilder.withDescription("Full Operating System version, including build number, e.g. 10.0.2 (14A456)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("os_version");
        options.addOption(OptionBuilder.create("os_version"));

        OptionBuilder.withDescription("Xcode version on this machine");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("xcode version");
        options.addOption(OptionBuilder.create("xcode_version"));

        OptionBuilder.withDescription("Path to symbols dir");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("destination symbols path");
        options.addOption(OptionBuilder.create("dest"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(150);
        formatter.printHelp(
                COMMANDS.GENERATE_IOS_SYMBOLS + "  -os_version <OS version string>"
                        + " -xcode_version [xcode version] [-dest <path to symbols dir - defaults to ~/Library/Developer/Xcode/iOS DeviceSupport>]"
                        + " [-v]",
                "Generate ios symbols",
                options, "");
    }
}
