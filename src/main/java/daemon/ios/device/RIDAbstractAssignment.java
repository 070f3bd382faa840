/*
 * Base for rules that decide which devices an assignment covers and which host needs monitoring;
 * subclasses define value equality, while each instance also carries its own sequential ID.
 */
package daemon.ios.device;

import com.experitest.cloudagent.api.IosDevicesService;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public abstract class RIDAbstractAssignment {
    private static final Logger log = Logger.getLogger(RIDAbstractAssignment.class);
    protected IosDevicesService iosDevicesService;
    private static final AtomicInteger ASSIGNMENT_ID = new AtomicInteger(0);

    protected RIDAbstractAssignment() {

    }

    public abstract boolean isAssigned(RIDDevice device);

    public abstract URI requiresMonitoringHost();

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    /**
     * Taken from a shared counter at construction, so IDs start at 0 and differ per instance even
     * when two assignments are equal.
     */
    private final int assignmentID = ASSIGNMENT_ID.getAndIncrement();

    public final int getAssignmentID() {
        return assignmentID;
    }
}
