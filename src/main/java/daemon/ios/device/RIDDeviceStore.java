/*
 * Tracks the hosts that current assignments need and the iOS devices each host reports, and
 * broadcasts device state changes for assigned devices. Assigning or unassigning recomputes the
 * set of required host URIs, registers or detaches hosts, and reruns updateListenChannels. That
 * method keeps one usbmux channel per registered host: a local Unix socket, or a WebSocket forward
 * for remote hosts. Each channel is sent a Listen request, and ListenConsumer turns the host's
 * Attached, Detached and Paired replies into device table updates. Each change to an assigned
 * device goes to the handler and is written to every inbound listening channel.
 */
package daemon.ios.device;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.experitest.image.agent.InternalException;
import com.experitest.iosinfra.channel.traffic.NettyTrafficShapingParameters;
import com.experitest.iosinfra.usbmux.UsbmuxChannelFactory;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolCodec;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;
import com.google.common.collect.Sets;

import daemon.ios.common.NettyPipelineUtils;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;
import daemon.ios.forwarder.netty.ChannelMetadata;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultMaxBytesRecvByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device info holder.
 * 
 * This contains data about all the devices that can be potentially used by forwarder.
 * Holds info and uses it to input and output events.
 */
public class RIDDeviceStore implements RIDDeviceAssignmentHandler {
    
    private final Logger log = LoggerFactory.getLogger(RIDDeviceStore.class);

    /**
     * Shared receive allocator for remote channels; it stays null when the system property is
     * absent, and those channels then keep Netty's default allocator.
     */
    private static RecvByteBufAllocator ALLOC;
    /**
     * One event loop group, shared by every store instance, runs all remote host channels.
     */
    private static final EventLoopGroup NIO_LOOP_GROUP = new NioEventLoopGroup();
    /**
     * Only checked against null; any value, even an empty one, selects the capped allocator.
     */
    private static final String DEFAULT_MAX_BYTE_RECV_BUF_ALLOC_SIZE = System.getProperty("ios.forwarder.allocator.DefaultMaxBytesRecvByteBufAllocator");

    /**
     * Client channels that receive a usbmux message for every device state change of an assigned
     * device.
     */
    private final Set<Channel> inboundListeningChannels = ConcurrentHashMap.newKeySet();
    /**
     * At most one outbound Listen channel per host; a close listener removes the entry so the next
     * update pass opens a fresh one.
     */
    private final Map<RIDDeviceHost, Channel> outboundListeningChannels = new ConcurrentHashMap<>();

    private final IosForwarderHandlerBase handler;

    /**
     * Hosts keyed by URI; updateHosts adds and removes entries to match what the current
     * assignments require.
     */
    private final Map<URI, RIDDeviceHost> registeredHosts = new ConcurrentHashMap<>();
    /**
     * Assignments keyed by their ID; assigning a second assignment with the same ID replaces the
     * first.
     */
    private final Map<Integer, RIDAbstractAssignment> assignmentIds = new ConcurrentHashMap<>();
    
    /**
     * Sent as the "port" query parameter when building the remote forwarding URI.
     */
    private final String USB_MUXD_PORT = "27015";

    /**
     * Virtual IDs start at 10000 and grow by one per attach, so findDeviceByVirtualID can tell
     * them from real IDs below that value.
     */
    private final AtomicInteger virtualId = new AtomicInteger(INITIAL_VIRTUAL_ID);

    static {
        if (DEFAULT_MAX_BYTE_RECV_BUF_ALLOC_SIZE != null) {
            ALLOC = new DefaultMaxBytesRecvByteBufAllocator() {
                @Override
                public int maxBytesPerRead() {
                    // Caps each read at 1,048,576 bytes.
                    return 1024 * 1024;
                }
            };
        } else {
            ALLOC = null;
        }
    }
    
    public static final int INITIAL_VIRTUAL_ID = 10000;

    /**
     * Links the handler back to this store and hands it updateListenChannels with a two-second
     * timing, so host channels are opened without the caller doing so.
     */
    public RIDDeviceStore(IosForwarderHandlerBase newHandler) {
        handler = newHandler;
        newHandler.setDeviceStore(this);
        newHandler.execute(this::updateListenChannels, 2, TimeUnit.SECONDS);
    }

    public Map<URI, RIDDeviceHost> getRegisteredHosts() { return registeredHosts; }

    /**
     * Creates the host object at most once per URI; later calls return the existing one.
     */
    private RIDDeviceHost computeHost(URI hostURI) {
        return registeredHosts.computeIfAbsent(hostURI, RIDDeviceHost::new);
    }

    /**
     * The codec must come before the handler so raw bytes are decoded into UsbmuxProtocolMessage
     * objects before messageHandler sees them; anything still undecoded is only logged.
     */
    protected void addCodecs(Channel ch, final Consumer<UsbmuxProtocolMessage> messageHandler) {
        log.debug("Adding {} to {}", "usbmuxd_codec",  ch);

        ch.pipeline().addLast("usbmuxd_codec", new UsbmuxProtocolCodec());
        ch.pipeline().addLast("usbmuxd_handler", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                if (msg instanceof UsbmuxProtocolMessage) {
                    messageHandler.accept((UsbmuxProtocolMessage)msg);
                } else {
                    log.warn("This message shouldn't have gotten here, maybe the codec has been removed prematurely. {}", msg);
                }
            }
        });
    }

    /**
     * Runs in two phases: first it drops channels whose host is no longer registered or whose
     * channel is inactive, then it opens a Listen channel for every registered host that lacks
     * one.
     */
    private void updateListenChannels() {
        try {
            // The predicate has side effects: for each removed entry it closes the channel and
            // detaches all of that host's devices before the entry leaves the map.
            outboundListeningChannels.entrySet().removeIf(e -> {
                RIDDeviceHost host = e.getKey();
                boolean remove = !getRegisteredHosts().containsKey(host.getURI()) || !e.getValue().isActive();
                if (remove) {
                    e.getValue().close();
                    hostDetached(host);
                }
                return remove;
            });
        } catch (Exception ex) {
            log.error("Failed to remove un-assigned hosts", ex);
        }

        try {
            getRegisteredHosts().forEach((uri, host) -> {
                // Devices left from a channel that has closed are detached first; the new Listen
                // reports the attached ones again.
                if (!outboundListeningChannels.containsKey(host) && !host.getConnectedDevices().isEmpty()) {
                    hostDetached(host);
                }
                // Returning null from the mapping function stores no entry, so a host whose
                // channel failed to open is retried on the next pass.
                outboundListeningChannels.computeIfAbsent(host, h -> {
                    Channel c;
                    try {
                        c = newHostChannel(h.getURI(), new ListenConsumer(h));
                    } catch (Exception ex) {
                        // an unreachable host gets no channel in this pass; the others still do
                        log.error("Unable to verify host monitoring for {}", uri, ex);
                        return null;
                    }
                    
                    // When the channel closes, its map entry is removed, so the next pass detaches
                    // its devices and opens a new one.
                    c.closeFuture().addListener(f -> {
                        outboundListeningChannels.remove(host);
                    });
 
                    // The Listen request uses tag 1; the host's replies arrive through the
                    // ListenConsumer given to newHostChannel.
                    NSDictionary dict = new NSDictionary();
                    dict.put("MessageType", "Listen");

                    c.writeAndFlush(new UsbmuxProtocolMessage(dict, 1));
                    
                    return c;
                });
            });

        } catch (Exception ex) {
            log.error("Unable to verify host monitoring ", ex);
        }
    }

    /**
     * Reports each connected device as detached, which broadcasts Detached for assigned ones, then
     * tells the handler the host itself is gone.
     */
    public synchronized void hostDetached(RIDDeviceHost detachedHost) {
        detachedHost.getConnectedDevices().forEach(d -> deviceDetached(detachedHost, d.getRealID()));
        handler.hostDetached(detachedHost);
    }

    /**
     * The argument is ignored; every registered host is re-checked by a full updateListenChannels
     * pass.
     */
    public synchronized void hostAttached(RIDDeviceHost unused) {
        updateListenChannels();
    }

    public void addListeningChannel(Channel inboundChannel) {
        inboundListeningChannels.add(inboundChannel);
    }

    public void removeListeningChannel(Channel inboundChannel) {
        inboundListeningChannels.remove(inboundChannel);
    }

    /**
     * Local hosts are reached through a Unix domain socket at this path, not over the network.
     */
    protected Channel setupLocalChannel() {
        return UsbmuxChannelFactory.INSTANCE.newChannel("/var/run/usbmuxx");
    }

    /**
     * One instance per host, so each reply is applied to the device table of the host whose
     * channel received it.
     */
    class ListenConsumer implements Consumer<UsbmuxProtocolMessage> {
        
        private final RIDDeviceHost host;

        ListenConsumer(RIDDeviceHost host) {
            this.host = host;
        }

        @Override
        public void accept(UsbmuxProtocolMessage message) {
            String messageType = (String) message.get("MessageType");

            switch (messageType) {
                case "Result":
                    int number = ((Integer) message.get("Number"));
                    log.debug("Received Listen result: {}", number);
                    // A nonzero result means the Listen request failed; closing the channel fires
                    // its close listener, which removes the map entry so a later pass retries.
                    if (number != 0) {
                        Channel c = outboundListeningChannels.get(host);
                        if (c == null) {
                            log.warn("Unexpected null Channel received response");
                            break;
                        }
                        c.close();
                    }
                    break;
                case "Attached":
                    try {
                        // Device properties arrive nested under the "Properties" key of the plist;
                        // a malformed message is logged and skipped.
                        NSDictionary properties = (NSDictionary) ((NSDictionary) message.getPlistMessage()).get("Properties");
                        deviceAttached(host, properties);
                    } catch (Exception ex) {
                        log.error("Could not get properties", ex);
                    }
                    
                    break;
                case "Detached":
                    // DeviceID is the host's real ID, not the virtual ID this store assigns.
                    deviceDetached(host, ((Integer) message.get("DeviceID")));
                    break;
                case "Paired":
                    devicePaired(host, ((Integer) message.get("DeviceID")));
                    break;
                default:
                    log.warn("Unexpected messageType {}", messageType);
                    break;
            }
        }
    }

    /**
     * Builds a "DeviceList" array holding every device in getCurrentDeviceList, each encoded with
     * the Attached state.
     */
    public NSDictionary devicesPlist() {
        NSDictionary plist = new NSDictionary();
        Set<RIDDevice> devices = getCurrentDeviceList();
        NSArray array = new NSArray(devices.size());
        int j = 0;

        for (RIDDevice dev : devices) {
            array.setValue(j++, deviceAttachedPlist(dev));
        }

        plist.put("DeviceList", array);
        return plist;
    }

    public NSDictionary deviceAttachedPlist(RIDDevice dev) {
        return IosForwarderHandlerBase.devicePlist(dev, RIDDeviceState.Attached);
    }


    /**
     * Required hosts come from the assignments' monitoring URIs; for example, with {A, B}
     * registered and {B, C} required, A is removed and detached and C is created and attached.
     */
    private synchronized void updateHosts() {
        Set<URI> requiredHosts = assignmentIds.values().stream().map(RIDAbstractAssignment::requiresMonitoringHost).collect(Collectors.toSet());

        Sets.difference(registeredHosts.keySet(), requiredHosts)  //These hosts were removed
                .forEach(h -> hostDetached(registeredHosts.remove(h)));

        Sets.difference(requiredHosts, registeredHosts.keySet()) //These hosts were added
                .forEach(uri -> hostAttached(computeHost(uri)));
    }

    @Override
    public synchronized int assign(RIDAbstractAssignment info) {
        Set<RIDDevice> deviceListBefore = getCurrentDeviceList();
        assignmentIds.put(info.getAssignmentID(), info);
        updateHosts();

        Set<RIDDevice> deviceListAfter = getCurrentDeviceList();
        Sets.difference(deviceListAfter, deviceListBefore)  //These devices became visible with this assignment
                .forEach(d -> updateDeviceState(d, RIDDeviceState.Attached));

        return info.getAssignmentID();
    }
    
    /**
     * Notifies the handler first, then writes the device plist with tag 0 to each inbound
     * listening channel.
     */
    private synchronized void updateDeviceState(RIDDevice d, RIDDeviceState state) {
        handler.deviceStateChanged(d, state);
        inboundListeningChannels.forEach(c -> c.writeAndFlush(new UsbmuxProtocolMessage(IosForwarderHandlerBase.devicePlist(d, state), 0)));
    }

    @Override
    public synchronized void unAssign(int assignmentId) {
        assignmentIds.remove(assignmentId);
        updateHosts();
    }


    /**
     * Union of connected devices across all registered hosts, keeping only those accepted by at
     * least one assignment.
     */
    public Set<RIDDevice> getCurrentDeviceList() {
        return registeredHosts.values().stream().map(RIDDeviceHost::getConnectedDevices).flatMap(Collection::stream).filter(this::isAssigned).collect(Collectors.toSet());
    }

    public RIDDevice findDeviceByVirtualID(int virtualDeviceID) {
        // For example, 5 is looked up as real ID 5 on local hosts only, while 10003 is looked up
        // as a virtual ID on every host.
        if (virtualDeviceID < INITIAL_VIRTUAL_ID) { //its a real id
            return findLocalDeviceByRealID(virtualDeviceID);
        }

        for (RIDDeviceHost host : registeredHosts.values()) {
            RIDDevice device;
            if ((device = host.deviceByVirtualID(virtualDeviceID)) != null) {
                return device;
            }
        }
        return null;
    }

    private RIDDevice findLocalDeviceByRealID(int virtualDeviceID) {
        for (RIDDeviceHost host : registeredHosts.values()) {
            RIDDevice device;
            if (RIDDeviceHost.isLocalHost(host.getURI()) && (device = host.deviceByRealID(virtualDeviceID)) != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * True as soon as any assignment accepts the device; with no assignments the result is false.
     */
    public boolean isAssigned(RIDDevice device) {
        return assignmentIds.values().stream().anyMatch(a -> a.isAssigned(device));
    }

    /**
     * Only UDID-based assignments are matched; other assignment kinds are never returned.
     */
    public List<RIDAbstractAssignment> findAssignmentsForUDID(String deviceId) {
        return assignmentIds.values().stream()
                .filter(a -> a instanceof RIDAssignmentByUDID && deviceId.equals(((RIDAssignmentByUDID) a).getUDID()))
                .collect(Collectors.toList());
    }

    /**
     * Every attach consumes a virtual ID, even for unassigned devices, but only assigned ones are
     * broadcast.
     */
    public void deviceAttached(RIDDeviceHost host, NSDictionary properties) {
        RIDDevice newDevice = host.deviceAttached(properties, virtualId.getAndIncrement());
        log.debug("Device Attached: {}", newDevice.getUDID());
        
        if (isAssigned(newDevice)) {
            updateDeviceState(newDevice, RIDDeviceState.Attached);
        }
    }

    public void deviceDetached(RIDDeviceHost host, int id) {
        // An unknown ID makes the host return null, and the detach is then ignored.
        RIDDevice oldDevice = host.deviceDetached(id);
        if (oldDevice != null && isAssigned(oldDevice)) {
            log.debug("Device Detached: {}", oldDevice.getUDID());
            updateDeviceState(oldDevice, RIDDeviceState.Detached);
        }
    }

    public void devicePaired(RIDDeviceHost host, int id) {
        RIDDevice existingDevice = host.deviceByRealID(id);
        // as for a detach, a real ID with no entry is ignored
        if (existingDevice == null) {
            return;
        }
        log.debug("Device Paired: {}", existingDevice.getUDID());
        if (isAssigned(existingDevice)) {
            updateDeviceState(existingDevice, RIDDeviceState.Paired);
        }
    }

    /**
     * Searches only assigned, connected devices and returns null when none has the UDID.
     */
    public RIDDevice findAttachedDeviceByUDID(String udid) {
        return getCurrentDeviceList().stream().filter(dev -> udid.equals(dev.getUDID())).findAny().orElse(null);
    }

    /**
     * Adds devices whose SerialNumber is not yet a connected UDID; unknown hosts are ignored,
     * existing devices are kept, and no state change is broadcast.
     */
    public synchronized void updateHost(URI hostURI, Set<NSDictionary> devicesProperties) {
        RIDDeviceHost host = registeredHosts.get(hostURI);
        if (host == null) {
            return;
        }
        List<String> udids = host.getConnectedDevices().stream().map(RIDDevice::getUDID).collect(Collectors.toList());
        devicesProperties.stream().filter(props -> !udids.contains(props.get("SerialNumber").toString())).forEach(props -> host.deviceAttached(props, virtualId.getAndIncrement()));
    }

    private Channel setupRemoteChannel(URI hostURI) throws InterruptedException, ExecutionException, TimeoutException {
        // Only the https and wss schemes select TLS and the default port 443; any other scheme
        // uses plain ws and port 80.
        boolean isSecured = hostURI.getScheme().equals("https") || hostURI.getScheme().equals("wss");
        int defaultPort = isSecured ? 443 : 80;
        StringBuilder sb = new StringBuilder();
        if (hostURI.getPath() != null) {
            sb.append(hostURI.getPath());
            if (!hostURI.getPath().endsWith("/")) {
                sb.append("/");
            }
        }
        String forwardingPath = sb.append("experi_ws_forward").toString();
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("port", USB_MUXD_PORT));

        String query = URLEncodedUtils.format(params, "UTF-8");
        
        URI forwardingURI;
        try {
            forwardingURI = new URI(isSecured ? "wss" : "ws", null, hostURI.getHost(), hostURI.getPort() != -1 ? hostURI.getPort() : defaultPort, forwardingPath,
                query, null);
        } catch (URISyntaxException e) {
            throw new InternalException(e, "Invalid uri syntax", "INTERNAL_ERROR");
        }
        
        CompletableFuture<Void> webSockFuture = new CompletableFuture<>();
        // Handlers are added in this order: proxy, then TLS when secured, then the WebSocket
        // handler, which completes webSockFuture.
        Bootstrap clientBootstrap = new Bootstrap().group(NIO_LOOP_GROUP).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        if (ALLOC != null) {
                            ch.config().setRecvByteBufAllocator(ALLOC);
                        }
                        NettyPipelineUtils.addHTTPProxyHandler(ch, isSecured, forwardingURI);
                        if (isSecured) {
                            NettyPipelineUtils.addTlsHandler(ch, forwardingURI);
                        }
                        NettyPipelineUtils.addWebSocketHandler(webSockFuture, ch, forwardingURI, null, null, null);
                    }
                });

        // sync() blocks until the TCP connection is made and throws if it fails.
        Channel c = clientBootstrap.connect(new InetSocketAddress(forwardingURI.getHost(), forwardingURI.getPort())).sync().channel();
        // The TCP connect alone is not enough: this waits up to 20 seconds for the WebSocket
        // handshake and throws TimeoutException if it has not completed, closing the channel.
        try {
            webSockFuture.get(20, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            c.close();
            throw e;
        }

        // Traffic shaping is added only after the handshake succeeds, so a channel that never
        // completes the handshake is closed without it.
        UsbmuxChannelFactory.addTrafficShaping(c, NettyTrafficShapingParameters.parseAndUpdate("netty.traffic.shaping.ios.all"));

        return c;
    }

    /**
     * Remote setup failures are wrapped in InternalException, which updateListenChannels catches
     * so that the other hosts still get channels.
     */
    public Channel newHostChannel(URI hostURI, final Consumer<UsbmuxProtocolMessage> messageHandler) {
        Channel channel;

        if (isLocalHost(hostURI)) {
            channel = setupLocalChannel();
        } else {
            try {
                channel = setupRemoteChannel(hostURI);
            } catch (Exception e) {
                throw new InternalException(e, "Failed to setup remote channel", "INTERNAL_ERROR");
            }
        }

        log.debug("Adding channel {} to openHostChannels [{}]", channel, IosNettyForwarder.openHostChannels.size());
        // Every host channel is tracked in the forwarder's shared map until its close listener
        // removes it.
        IosNettyForwarder.openHostChannels.put(channel, new ChannelMetadata(hostURI));

        channel.closeFuture().addListener(f -> {
            log.debug("Removing channel {} from openHostChannels [{}]", channel, IosNettyForwarder.openHostChannels.size());
            IosNettyForwarder.openHostChannels.asMap().remove(channel);
        });
        if (IosNettyForwarder.SHOULD_TRACE_NETTY) {
            // When TLS is present, the logger goes after it so it sees the decrypted traffic;
            // otherwise it is placed first in the pipeline.
            if (channel.pipeline().get("tls") != null) {
                channel.pipeline().addAfter("tls", "hostLogger", new LoggingHandler("hostLogger", LogLevel.ERROR));
            } else {
                channel.pipeline().addFirst("hostLogger", new LoggingHandler("hostLogger", LogLevel.ERROR));
            }
        }
        addCodecs(channel, messageHandler);
        channel.config().setAutoRead(true);

        return channel;
    }

    static boolean isLocalHost(URI uri) {
        return "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
    }
}
