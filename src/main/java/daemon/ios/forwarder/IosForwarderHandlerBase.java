/*
 * Shared base for the macOS iOS usbmux forwarder. init binds the local usbmux endpoint through the
 * subclass. It then registers device hosts in a RIDDeviceStore, taken from the semicolon-separated
 * dhm.uri property or, when that is absent, from the local URI set in the static block. Device
 * additions, removals and in-use checks all go through the store's assignments. It also manages
 * /var/run/usbmuxd: a replacement socket can be moved back over it, a marker file flags forced
 * recovery, and lsof and kill clear a java process holding the original socket.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSDictionary;
import com.experitest.cloudagent.api.AgentManagementService;

import daemon.ios.common.ForwardLocalMux;
import daemon.ios.common.NettyPipelineUtils;
import daemon.ios.device.RIDAbstractAssignment;
import daemon.ios.device.RIDAssignmentByHost;
import daemon.ios.device.RIDAssignmentByUDID;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceHost;
import daemon.ios.device.RIDDeviceStateListener;
import daemon.ios.device.RIDDeviceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.NamedThreadFactory;

public abstract class IosForwarderHandlerBase extends ForwardLocalMux implements RIDDeviceStateListener {
    private final static Logger _log = LoggerFactory.getLogger(IosForwarderHandlerBase.class);

    protected static final File usbmuxdFile = new File("/var/run/usbmuxd");
    public static final String USBMUXD_REPLACEMENT = "/var/run/usbmuxx";
    /**
     * Shared by every instance; execute() schedules repeating tasks here.
     */
    protected static final ScheduledExecutorService EXECUTOR_SERVICE =
            Executors.newScheduledThreadPool(5, new NamedThreadFactory("ios-rid-"));
    /**
     * When this marker file exists, recoverUSBMuxd replaces the original socket without looking
     * for its owner.
     */
    private static final String RECOVER_USBMUXD = "/var/run/.usbmuxd_replaced";
    protected static final File usbmuxdReplacementFile;
    protected static final File usbmuxdNeedsRecovery;
    private static final String JAVA_PROCESS_NAME = "java";
    /**
     * Created with this instance as listener; not final because subclasses swap it through
     * setDeviceStore.
     */
    protected RIDDeviceStore deviceStore = new RIDDeviceStore(this);
    protected final ExecutorService executor;
    protected final Thread hook = new Thread(this::performOnShutDown);

    static {
        // Sets the URI that init falls back to when dhm.uri is unset; if parsing fails, the
        // fallback is null.
        URI uri;
        try {
            uri = new URI("http://127.0.0.1/var/run/usbmuxd");
        } catch (URISyntaxException e) {
            uri = null;
            _log.error("Unable to create local URI", e);
        }
        ForwardLocalMux.setLocalUri(uri);
        usbmuxdReplacementFile = new File(USBMUXD_REPLACEMENT);
        usbmuxdNeedsRecovery = new File(RECOVER_USBMUXD);
    }

    public IosForwarderHandlerBase() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Does nothing off macOS. Hosts are assigned only after bind returns, so an IOException from
     * bind means no host is assigned. With dhm.uri set to "a;b", two host assignments are made; an
     * entry that is not a valid URI is logged and skipped while the others are still assigned.
     */
    public void init() throws Exception {
        if (!SystemUtils.IS_OS_MAC) {
            return;
        }
        bind();

        String hostUris = System.getProperty("dhm.uri");
        if (hostUris != null) {
            Arrays.stream(hostUris.split(";")).forEach(uri -> {
                try {
                    _log.debug("Assigning URI {}", uri);
                    deviceStore.assign(new RIDAssignmentByHost(new URI(uri)));
                } catch (URISyntaxException e) {
                    _log.warn("Unable to assign URI {}", uri);
                }
            });
        } else {
            deviceStore.assign(new RIDAssignmentByHost(getLocalUri()));
        }
    }

    protected abstract void bind() throws IOException;

    protected abstract void startAccepting();

    protected abstract void close();

    @Override
    protected void addDeviceInfo(String serialNumber, AgentManagementService agentManagementService, String remoteAddress, int remotePort, String remotePath, boolean secured) {
        deviceStore.assign(new RIDAssignmentByUDID(serialNumber, NettyPipelineUtils.buildUri(remoteAddress, remotePort, remotePath, secured, -1)));
    }

    @Override
    public void stop() {
    }

    @Override
    protected boolean isDeviceUnderUse(String udid) {
        // A UDID counts as in use while the store returns at least one assignment for it.
        return !deviceStore.findAssignmentsForUDID(udid).isEmpty();
    }


    /**
     * Unassigns each assignment found for the UDID by its assignment ID; a UDID with none is a
     * no-op.
     */
    public void removeDevice(String deviceId) {
        deviceStore.findAssignmentsForUDID(deviceId).stream().map(RIDAbstractAssignment::getAssignmentID)
                .forEach(deviceStore::unAssign);
    }

    public void execute(Runnable task, long fixedDelay, TimeUnit timeUnit) {
        // Runs the task at once, then fixedDelay after each run ends; a thrown exception stops
        // further runs.
        EXECUTOR_SERVICE.scheduleWithFixedDelay(task, 0, fixedDelay, timeUnit);
    }

    private void performOnShutDown() {
        // The marker is deleted even when this rename fails.
        if (!usbmuxdReplacementFile.renameTo(usbmuxdFile)) {
            _log.warn("Could not rename usbmuxd_experi");
        }
        deleteRecoveryNeededFile();
    }

    protected void addRecoveryNeededFile() {
        // An existing marker is left in place and only logged.
        if (usbmuxdNeedsRecovery.exists()) {
            _log.warn("Could not create recovery file - already exists");
            return;
        }
        try {
            if (!usbmuxdNeedsRecovery.createNewFile()) {
                _log.warn("Could not create recovery file");
            }
        } catch (IOException e) {
            _log.error("Failed to create recovery needed file", e);
        }
    }

    protected void deleteRecoveryNeededFile() {
        try {
            // Files.delete throws when the marker is absent, so calling this without a marker only
            // logs an error.
            Files.delete(usbmuxdNeedsRecovery.toPath());
        } catch (IOException e) {
            _log.error("Failed to delete recovery needed file", e);
        }
    }

    /**
     * Tries to move the usbmuxd replacement socket back to its original place, killing the process holding the
     * original socket first when that process is java
     *
     * @return true if the replacement socket was successfully moved back
     * @throws IOException
     */
    protected boolean recoverUSBMuxd() throws IOException {
        // Callers must check first: a missing replacement socket throws IllegalStateException
        // rather than returning false.
        if (!usbmuxdReplacementFile.exists()) {
            throw new IllegalStateException(String.format("Don't attempt recovery if the file: %s is not present",
                    usbmuxdReplacementFile.getName()));
        }
        if (!usbmuxdFile.exists()) {
            _log.debug("usbmuxd does not exist, just rename usbmuxd_experi");
            return renameUSBMuxd(USBMUXD_REPLACEMENT, "/var/run/usbmuxd");
        }
        // Evaluation is short-circuit. The marker skips lsof entirely; otherwise /var/run/usbmuxd
        // is checked before /private/var/run/usbmuxd, and the second lookup runs only if the first
        // found no java owner. If none applies, nothing is moved and false is returned.
        if (usbmuxdNeedsRecovery.exists() || killPreviousSocketOwner("") || killPreviousSocketOwner("/private")) {
            return deleteAndReplaceOriginalUSBMuxd();
        }
        return false;

    }

    /**
     * Tries to kill the process that owns the socket file
     *
     * @param dirPrefix prefix put before the socket path passed to lsof, allows to check the /private location
     * @return true if the socket file was owned by a Java process and the kill was issued
     * @throws IOException
     */
    private boolean killPreviousSocketOwner(String dirPrefix) throws IOException {
        String usbMuxd = dirPrefix + "/var/run/usbmuxd";
        ProcessInfo owner = whoOpenedUnixSocket(usbMuxd);
        if (owner != null) {
            _log.debug("File: {} owner is: {}", usbMuxd, owner);
            // Only an owner whose lsof command column is java, ignoring case, is killed; true is
            // returned once kill is issued, without checking that it succeeded.
            if (owner.getCommand().equalsIgnoreCase(JAVA_PROCESS_NAME)) {
                killProcess(owner.getPid());
                return true;
            }
        }
        return false;
    }

    private boolean deleteAndReplaceOriginalUSBMuxd() throws IOException {
        String usbMuxd = "/var/run/usbmuxd";
        // If the original is already gone, Files.delete throws, the IOException reaches the caller
        // and no rename happens.
        Files.delete(Paths.get(usbMuxd));
        return renameUSBMuxd(USBMUXD_REPLACEMENT, "/var/run/usbmuxd");
    }

    private boolean renameUSBMuxd(String originalFile, String destination) {
        File localUsbmuxdFile = new File(destination);
        File localUsbmuxdExperiFile = new File(originalFile);
        if (localUsbmuxdExperiFile.renameTo(localUsbmuxdFile)) {
            // After a successful renameTo, the source is checked again; true means the source path
            // no longer exists.
            if (localUsbmuxdExperiFile.exists()) {
                _log.error("Failed to rename {} as replacement file still exists", localUsbmuxdExperiFile.getAbsolutePath());
                return false;
            }
            return true;
        }
        _log.error("Failed to rename file: {}", localUsbmuxdExperiFile.getAbsolutePath());
        return false;
    }

    /**
     * Returns the process that has the socket file opened, as reported by lsof, or null if none is found
     */
    private ProcessInfo whoOpenedUnixSocket(String file) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("lsof", file);
        // stdin and stderr are shared with this JVM while stdout is piped back for parsing.
        builder.inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE);
        Process process = builder.start();
        try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String currLine;

            // Stops at end of output or the first empty line. The header row does not contain the
            // path, so the first row naming the socket becomes the result.
            while ((currLine = bufferedReader.readLine()) != null && currLine.length() != 0) {
                if (currLine.contains(file)) {
                    return new ProcessInfo(currLine);
                }
            }
        }
        return null;
    }

    private void killProcess(String pid) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("kill", "-9", pid);
        builder.inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE);
        Process process = builder.start();
        try {
            // Waits up to 5 seconds for the kill command and ignores its exit status. On
            // interrupt, the command is destroyed and the interrupt flag is restored.
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }

    }

    /**
     * DeviceID and MessageType, the state name, are always set. Only Attached adds Properties: the
     * device properties with DeviceID overwritten by the virtual ID.
     */
    public static NSDictionary devicePlist(RIDDevice dev, RIDDeviceState state) {

        NSDictionary plist = new NSDictionary();
        plist.put(RIDSessionType.PLIST_DEVICE_ID, dev.getVirtualId());
        plist.put(RIDSessionType.PLIST_MESSAGE_TYPE, state.name());

        if (state == RIDDeviceState.Attached) {
            NSDictionary props = new NSDictionary();
            props.putAll(dev.getProperties());
            props.put(RIDSessionType.PLIST_DEVICE_ID, dev.getVirtualId());
            plist.put(RIDSessionType.PLIST_PROPERTIES, props);
        }
        return plist;
    }

    public abstract void setDeviceStore(RIDDeviceStore ridDeviceStore);

    public void hostDetached(RIDDeviceHost detachedHost) {

    }

    /**
     * One lsof row split on whitespace, so "java 123 me 45u unix ..." gives command java, pid 123,
     * user me and fd 45u. A row with fewer than four columns throws ArrayIndexOutOfBoundsException
     * in the constructor.
     */
    static class ProcessInfo {
        private String command;
        private String pid;
        private String user;
        private String fd;

        public String getCommand() {
            return command;
        }

        public String getPid() {
            return pid;
        }

        public String getUser() {
            return user;
        }

        public String getFd() {
            return fd;
        }

        ProcessInfo(String line) {
            String[] fileParams = line.split("\\s+");
            command = fileParams[0];
            pid = fileParams[1];
            user = fileParams[2];
            fd = fileParams[3];
        }

        @Override
        public String toString() {
            return "Command: " + command + " pid: " + pid + " user: " + user + " fd: " + fd;
        }
    }
}
