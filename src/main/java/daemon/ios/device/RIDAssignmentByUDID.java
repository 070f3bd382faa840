/*
 * Assignment covering one device, matched by UDID whichever host reports it, while naming a
 * separate expected host for monitoring; two such assignments are equal only when both UDID and
 * host match.
 */
package daemon.ios.device;

import java.net.URI;
import java.util.Objects;

import org.apache.log4j.Logger;

public final class RIDAssignmentByUDID extends RIDAbstractAssignment {
    private static final Logger log = Logger.getLogger(RIDAssignmentByUDID.class);
    private final String UDID;
    private final URI expectedInHost;

    public RIDAssignmentByUDID(String UDID, URI expectedInHost)
    {
        if (UDID == null)
            throw new IllegalArgumentException("Assigned udid must not be null.");
        if (expectedInHost == null)
            throw new IllegalArgumentException("Assigned host must not be null.");
        this.UDID = UDID;
        this.expectedInHost = expectedInHost;
    }

    @Override
    public boolean isAssigned(RIDDevice device)
    {
        // The host is not checked here, so a device with this UDID counts as assigned on any host.
        return device.getUDID().equals(UDID);
    }

    @Override
    public URI requiresMonitoringHost() {
        return expectedInHost;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RIDAssignmentByUDID &&
                UDID.equals(((RIDAssignmentByUDID) other).UDID) &&
                expectedInHost.equals(((RIDAssignmentByUDID) other).expectedInHost);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(UDID, expectedInHost);
    }

    public String getUDID() {
        return UDID;
    }
}
