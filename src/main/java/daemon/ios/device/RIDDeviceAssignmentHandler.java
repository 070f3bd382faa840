package daemon.ios.device;

/**
 * Service that accepts device or host assignments and returns handles for reversing them.
 */
public interface RIDDeviceAssignmentHandler {
    /**
     * Assign a device to this service.
     * @param assignment the device or host to assign.
     * @return an assignment handle.
     */
    public int assign(RIDAbstractAssignment assignment);

    /**
     * Reverse a previous assignment from this service.
     * @param handle the handle of the assignment.
     */
    public void unAssign(int handle);
}
