/*
 * Netty forwarder that serves the local usbmux socket. Each client connection gets a usbmux codec
 * and a proxy handler backed by the device store. Before serving, it asks which process listens on
 * /var/run/usbmuxd and /var/run/usbmuxx, and it creates the server channel only when that listener
 * is usbmuxd. Detach events close the tracked host and client channels whose metadata matches the
 * detached device or host.
 */
package daemon.ios.forwarder.netty;

import com.experitest.iosinfra.usbmux.UsbmuxChannelFactory;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolCodec;

import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceHost;
import daemon.ios.device.RIDDeviceStore;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ProcessUtils;

public class IosNettyForwarder extends IosForwarderHandlerBase {
    private final static Logger _log = LoggerFactory.getLogger(IosNettyForwarder.class);

    /**
     * True when the traceLogNetty property is exactly "1" or this logger is at trace level; fixed
     * once at class load.
     */
    public static final boolean SHOULD_TRACE_NETTY = "1".equals(System.getProperty("traceLogNetty")) || _log.isTraceEnabled();
    private Channel localServerChannel;
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String HOST_LOGGER = "hostLogger";
    public static final String DEVICE_ID = "DeviceID";
    public static final String USBMUXD_CODEC = "usbmuxd_codec";
    public static final String USBMUXD_HANDLER = "usbmuxd_handler";

    private static IosForwarderHandlerBase mInstance;

    /**
     * Lazily creates one shared forwarder; synchronized so concurrent first calls get the same
     * instance.
     */
    public static synchronized IosForwarderHandlerBase getInstance() {
        if (mInstance == null) {
            mInstance = new IosNettyForwarder();
        }
        return mInstance;
    }

    /**
     * Connects as a client to read the peer's credentials, then maps its PID to a process path and
     * name. Any failure, including no listener, yields an empty string, which never equals usbmuxd
     * in the caller. The probe channel is closed in every case.
     */
    private String whoListenToUnixDomain(String sockPath) {
        KQueueDomainSocketChannel c = null;
        try {
            c = (KQueueDomainSocketChannel) UsbmuxChannelFactory.INSTANCE.newChannel(sockPath);
            String path = ProcessUtils.getProcPath(c.peerCredentials().pid());
            return ProcessUtils.getProcName(path);
        } catch (Exception ex) {
            _log.warn("Cannot get path for peer of {}", c, ex);
            return "";
        } finally {
            if (c != null)
                c.close();
        }

    }

    /**
     * Runs for each accepted client. The channel is registered with the base class first. The
     * codec is added before the handler so the handler receives decoded usbmux packets, and each
     * handler gets the deviceStore current at that moment.
     */
    class ClientInitializer extends ChannelInitializer<KQueueDomainSocketChannel> {
        @Override
        protected void initChannel(KQueueDomainSocketChannel incomingChannel) throws IOException {

            addIncomingChannel(incomingChannel);

            _log.debug("Received incoming channel: from pid {}", incomingChannel.peerCredentials().pid());

            // Add appropriate handlers
            // 1. Decoder|Encoder - Decodes the Raw Usbmux packet
            // 2. Handler - Handles the Usbmux packet

            // Decode Usbmux packet
            _log.debug("Adding {} to {}", USBMUXD_CODEC, incomingChannel);
            incomingChannel.pipeline().addLast(USBMUXD_CODEC, new UsbmuxProtocolCodec());
            // Handle the packet
            incomingChannel.pipeline().addLast(USBMUXD_HANDLER, new UsbmuxdProxyHandler(deviceStore));
        }
    }


    @Override
    protected void bind() throws IOException {
        // Leak detection is disabled only when no level was chosen through the
        // io.netty.leakDetection.level property.
        if (System.getProperty("io.netty.leakDetection.level") == null)
            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED);
        startUsbMuxDServerChannel();
    }

    /**
     * Decision order: usbmuxd listening at /var/run/usbmuxd is used directly. Otherwise, usbmuxd
     * at /var/run/usbmuxx is moved over /var/run/usbmuxd, replacing what is there. Otherwise an
     * error is logged, no server channel is created and bind still returns normally.
     */
    private void startUsbMuxDServerChannel() throws IOException {
        String usbmuxdOwner = null;
        String usbmuxxOwner = null;
        Path usbmuxdPath = Paths.get("/var/run/usbmuxd");
        Path usbmuxxPath = Paths.get("/var/run/usbmuxx");
        if (usbmuxdPath.toFile().exists()) {
            usbmuxdOwner = whoListenToUnixDomain("/var/run/usbmuxd");
            _log.debug("{} is owned by {}", usbmuxdPath, usbmuxdOwner);
            if ("usbmuxd".equals(usbmuxdOwner)) {
                localServerChannel = UsbmuxChannelFactory.INSTANCE.newServerChannel(new ClientInitializer());
                // The close is logged with a new Exception so the log carries a stack trace.
                localServerChannel.closeFuture().addListener(f -> _log.error("Local usbmux hook channel is closed", new Exception()));
                return;
            }
        }
        if (usbmuxxPath.toFile().exists()) {
            usbmuxxOwner = whoListenToUnixDomain("/var/run/usbmuxx");
            _log.warn("{} is owned by {}", usbmuxxPath, usbmuxxOwner);
            if ("usbmuxd".equals(usbmuxxOwner)) {
                _log.debug("moving {} back to {}", usbmuxxPath, usbmuxdPath);
                Files.move(usbmuxxPath, usbmuxdPath, StandardCopyOption.REPLACE_EXISTING);
                localServerChannel = UsbmuxChannelFactory.INSTANCE.newServerChannel(new ClientInitializer());
                localServerChannel.closeFuture().addListener(f -> _log.error("Local usbmux hook channel is closed", new Exception()));
                return;
            }
        }
        _log.error("{} is owned by {}, {} is owned by {}, cannot start", usbmuxdPath, usbmuxdOwner, usbmuxxPath, usbmuxxOwner);
    }

    @Override
    protected void startAccepting() {
    }


    @Override
    protected void close() {
        // Closes the server channel if one was created, then every tracked host and client
        // channel.
        if (localServerChannel != null) {
            localServerChannel.close();
        }
        openHostChannels.asMap().forEach((c, meta) -> c.close());
        openClientChannels.asMap().forEach((c, meta) -> c.close());
    }

    @Override
    public synchronized void deviceStateChanged(RIDDevice device, RIDDeviceState newState) {
        if (newState == RIDDeviceState.Detached) {
            openHostChannels.asMap().entrySet().stream().filter(e -> device.getUDID().equals(e.getValue().getUDID())).forEach(e -> e.getKey().close());
            openClientChannels.asMap().entrySet().stream().filter(e -> device.getUDID().equals(e.getValue().getUDID())).forEach(e -> e.getKey().close());
        }
    }

    @Override
    public void setDeviceStore(RIDDeviceStore ridDeviceStore) {
        deviceStore = ridDeviceStore;
    }

    @Override
    public void hostDetached(RIDDeviceHost detachedHost) {
        // Closes host channels whose host URI equals the detached host's; client channels stay
        // open.
        openHostChannels.asMap().entrySet().stream().filter(e -> detachedHost.getURI().equals(e.getValue().getHostURI())).forEach(e -> e.getKey().close());
    }
}
