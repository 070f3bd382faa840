/*
 * Serializable message the CLI writes on its daemon connection once the session has started;
 * BaseForwarder sends one HEARTBEAT carrying the device udid on each interval.
 */
package daemon;

import java.io.Serializable;

/**
 * What the CLI sends the daemon during a session.
 */
public class DaemonData implements Serializable {

    /**
     * Kept fixed so the writer and the reader agree on the class version.
     */
    private static final long serialVersionUID = 1L;

    public enum DaemonCommand {
        HEARTBEAT
    }

    private final String id;
    private final DaemonCommand command;

    public DaemonData(String id, DaemonCommand command) {
        this.id = id;
        this.command = command;
    }

    public String getId() {
        return id;
    }

    public DaemonCommand getCommand() {
        return command;
    }
}
