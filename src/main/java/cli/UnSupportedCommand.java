/*
 * Command used for a name that matches no command: it parses and validates nothing, and acting
 * always throws UnSupportedCommandException, which is reported with the invalid-command status
 * description.
 */
package cli;

/**
 * Stands for a command name that no command answers to.
 */
public class UnSupportedCommand extends Command {

    @Override
    public void act() throws Exception {
        throw new UnSupportedCommandException();
    }

    @Override
    public String getFailureString() {
        return Status.ERR_INVALID_COMMAND.getDescription();
    }

    @Override
    public String getOperationString() {
        return "Unsupported command";
    }

    @Override
    public void parseParams() {
    }

    @Override
    public void validateParams() {
    }
}
