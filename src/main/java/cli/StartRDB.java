/*
 * Starts the rdb daemon through DaemonRunner, then checks that its process is running, and fails
 * if it is not. There are no parameters, and help prints only the usage line.
 */
package cli;

import com.experitest.image.agent.InternalException;

import daemon.DaemonRunner;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class StartRDB extends Command {

    @Override
    public void act() {
        DaemonRunner.runDaemon();
        // The check runs right after runDaemon returns. A process that is not yet running at that
        // moment counts as failure.
        if (!DaemonRunner.findIfProcessRunning()) {
            // InternalException is unchecked, so act can throw it without a throws clause.
            throw new InternalException(null, "Failed to start rdb, not running",
                    "INTERNAL_ERROR");
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to start rdb";
    }

    @Override
    public String getOperationString() {
        return "Start rdb process if not running, or running with old version";
    }


    @Override
    public void parseParams() {
        commander.addCommand(COMMANDS.START_RDB.toString(), this);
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
        formatter.printHelp(COMMANDS.START_RDB + " ",
                "Starts rdb process if not running, or running with old version", options, "");
    }
}
