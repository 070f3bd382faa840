/*
 * Assignment covering every device whose host URI equals the given one, and naming that host for
 * monitoring; equality and hash depend only on the URI.
 */
package daemon.ios.device;

import java.net.URI;

public final class RIDAssignmentByHost extends RIDAbstractAssignment {
    private final URI hostURI;

    public RIDAssignmentByHost(URI hostURI) {
        // Rejecting null here means equals and hashCode can call methods on the URI without a null
        // check.
        if (hostURI == null)
            throw new IllegalArgumentException("Assigned host uri must not be null.");
        this.hostURI = hostURI;
    }

    @Override
    public boolean isAssigned(RIDDevice device) {
        return device.getHostURI().equals(hostURI);
    }

    @Override
    public URI requiresMonitoringHost() {
        return hostURI;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RIDAssignmentByHost && hostURI.equals(((RIDAssignmentByHost) other).hostURI);
    }

    @Override
    public int hashCode() {
        return hostURI.hashCode();
    }
}
