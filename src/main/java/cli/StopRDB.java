/*
 * Stops the rdb daemon through DaemonRunner.killOldRDB, then checks that no rdb process remains.
 * It throws an InternalException if one is still found. It has no parameters.
 */
package cli;

import com.experitest.image.agent.InternalException;

import daemon.DaemonRunner;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class StopRDB extends Command {

    @Override
    public void act() {
        DaemonRunner.killOldRDB();
        // The check runs right after killOldRDB returns, so a process that is still exiting at
        // that moment is reported as failure.
        if (DaemonRunner.findIfProcessRunning()) {
            throw new InternalException(null, "Failed to stop rdb, still running",
                    "INTERNAL_ERROR");
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to stop rdb";
    }

    @Override
    public String getOperationString() {
        return "Stop rdb process if running";
    }


    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.STOP_RDB.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParams() {
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        // The usage line is the command name with no options.
        formatter.printHelp(COMMANDS.STOP_RDB + " ",
                "Kills running rdb process", options, "");
    }
}
