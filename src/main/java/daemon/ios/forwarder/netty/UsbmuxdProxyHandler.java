/*
 * Proxies one usbmux client connection to usbmuxd hosts known to a device store, swapping virtual
 * device IDs for real ones. channelRead dispatches each decoded message by its MessageType.
 * Requests that need a host reply go out on a lazily created outbound host channel; the host's
 * responses come back through accept, which completes the single pending future. A successful
 * Connect switches both pipelines from the usbmux codec to forwarders, while ListDevices and
 * Listen answer from the store after refreshing it from the local mux. Pair records are cached in
 * a map shared by all instances, and closing either channel closes the other.
 */
package daemon.ios.forwarder.netty;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;

import daemon.ios.common.ForwardLocalMux;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStore;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one client channel and is also the consumer given to its host channel, so
 * accept runs for each message that host returns.
 */
class UsbmuxdProxyHandler extends ChannelInboundHandlerAdapter implements Consumer<UsbmuxProtocolMessage> {
    private static final Logger _log = LoggerFactory.getLogger(UsbmuxdProxyHandler.class);

    /**
     * Values for the Number field of the Result replies built by sendInboundResult.
     */
    private static final int USBMUX_RESULT_OK = 0;
    private static final int USBMUX_RESULT_BADCOMMAND = 1;
    private static final int USBMUX_RESULT_BADDEV = 2;
    private static final int USBMUX_RESULT_CONNREFUSED = 3;
    private static final int USBMUX_RESULT_BADVERSION = 6;
    public static final String PAIR_RECORD_ID = "PairRecordID";
    public static final String DELETE_PAIR_RECORD = "DeletePairRecord";
    public static final String SAVE_PAIR_RECORD = "SavePairRecord";
    public static final String READ_PAIR_RECORD = "ReadPairRecord";
    public static final String READ_BUID = "ReadBUID";
    public static final String CONNECT = "Connect";
    public static final String LISTEN = "Listen";
    public static final String LIST_DEVICES = "ListDevices";

    private final RIDDeviceStore deviceStore;
    private Channel inboundChannel;
    private Channel outboundChannel;
    private RIDDevice device;
    /**
     * Holds the future of the one request awaiting a host reply, or empty when none is
     * outstanding; sendOutboundRequest fills it and accept or the outbound close listener empties
     * it.
     */
    private final AtomicReference<Optional<CompletableFuture<UsbmuxProtocolMessage>>> pendingRequestFuture =
            new AtomicReference<>(Optional.empty());
    private UsbmuxProtocolMessage pendingRequest;
    /**
     * Static, so a record cached through one client connection is served to every other; keyed by
     * the PairRecordID string.
     */
    private final static ConcurrentHashMap<String, NSDictionary> devicePairDataCache = new ConcurrentHashMap<>();

    public UsbmuxdProxyHandler(RIDDeviceStore deviceStore) {
        this.deviceStore = deviceStore;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Registering here also ties the outbound channel's lifetime to this channel through the
        // close listener in setInboundChannel.
        setInboundChannel(ctx.channel());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof UsbmuxProtocolMessage) {
            // A missing MessageType is only logged, and unknown types are logged and dropped, so
            // the client gets no reply for either.
            String type = (String) ((UsbmuxProtocolMessage) msg).get("MessageType");

            if (type != null) {
                switch (type) {
                    case CONNECT:
                        connect((UsbmuxProtocolMessage) msg);
                        break;
                    case READ_BUID:
                        readBUID((UsbmuxProtocolMessage) msg);
                        break;
                    case READ_PAIR_RECORD:
                        readPairRecord((UsbmuxProtocolMessage) msg);
                        break;
                    case SAVE_PAIR_RECORD:
                        savePairRecord((UsbmuxProtocolMessage) msg);
                        break;
                    case DELETE_PAIR_RECORD:
                        deletePairRecord((UsbmuxProtocolMessage) msg);
                        break;
                    case LISTEN:
                        listen((UsbmuxProtocolMessage) msg);
                        break;
                    case LIST_DEVICES:
                        listDevices((UsbmuxProtocolMessage) msg);
                        break;
                    default:
                        _log.warn("Unexpected message type: {}", type);
                        break;
                }
            } else if (_log.isWarnEnabled()) {
                _log.error("Usbmuxd message with no MessageType!: {}", ((UsbmuxProtocolMessage) msg).getPlistMessage().toXMLPropertyList());
            }
        } else {
            _log.error("Messages that are not instanceof UsbmuxProtocolMessage shouldn't get here!!!!!! {}", msg);
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Asks the local usbmuxd for its device list over a short-lived channel and gives each
     * device's Properties dictionary to the store for the local host. The returned future
     * completes normally in every case, including a closed channel or an unparsable reply, so
     * callers go on with whatever the store holds.
     */
    private CompletableFuture<Void> updateLocalHostDevices() {
        CompletableFuture<Object> f = new CompletableFuture<>();
        CompletableFuture<Void> andThen = new CompletableFuture<>();
        // The consumer completes f with the first response; the close listener fails f if the
        // channel closes first and has no effect once f is done.
        Channel c = deviceStore.newHostChannel(ForwardLocalMux.getLocalUri(), f::complete);
        c.closeFuture().addListener(cf -> f.completeExceptionally(new ClosedChannelException()));
        NSDictionary listDict = new NSDictionary();
        listDict.put("MessageType", LIST_DEVICES);
        c.writeAndFlush(new UsbmuxProtocolMessage(listDict, 1));
        f.whenComplete((result, t) -> {
            c.close();
            if (result != null) {
                try {
                    // Expects a dictionary whose DeviceList array holds dictionaries with a
                    // Properties entry; any other shape throws, is logged below, and leaves the
                    // store untouched.
                    Set<NSDictionary> properties = Stream.of(((NSArray) ((NSDictionary) ((UsbmuxProtocolMessage) result).getPlistMessage()).get("DeviceList")).getArray())
                            .map(p -> (NSDictionary) ((NSDictionary) p).get("Properties"))
                            .collect(Collectors.toSet());
                    deviceStore.updateHost(ForwardLocalMux.getLocalUri(), properties);
                } catch (Exception e) {
                    _log.warn("Failed to update devices", e);
                }
            }
            andThen.complete(null);
        });
        return andThen;
    }

    private void listDevices(UsbmuxProtocolMessage msg) {
        // The reply is built from the store after the refresh, not from the local mux reply, and
        // echoes the client's tag; it is sent even when the refresh failed.
        updateLocalHostDevices().whenComplete((r, t) -> getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(deviceStore.devicesPlist(), msg.getTag())));
    }

    private void listen(UsbmuxProtocolMessage msg) {
        // The OK result goes out before the refresh, so the client is acknowledged even if listing
        // then fails.
        sendInboundResult(USBMUX_RESULT_OK, msg.getTag());
        updateLocalHostDevices().whenComplete((r, t) -> {
            // The channel is registered with the store and removed when it closes; each device
            // currently known is then announced as Attached with tag 0.
            deviceStore.addListeningChannel(getInboundChannel());
            getInboundChannel().closeFuture().addListener(f -> deviceStore.removeListeningChannel(getInboundChannel()));
            deviceStore.getCurrentDeviceList().forEach(d -> getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(IosForwarderHandlerBase.devicePlist(d, RIDDeviceState.Attached), 0)));
        });
    }

    private void readPairRecord(UsbmuxProtocolMessage msg) {
        handleMessageWithPairRecordID(msg);
    }

    private void savePairRecord(UsbmuxProtocolMessage msg) {
        handleMessageWithPairRecordID(msg);
    }

    private void deletePairRecord(UsbmuxProtocolMessage msg) {
        handleMessageWithPairRecordID(msg);
    }

    /**
     * Delete drops the cached entry and Save caches the whole request dictionary, and both are
     * still forwarded to the host. Read answers from the cache when it holds the UDID, otherwise
     * it forwards and caches a reply containing PairRecordData. The target host is the attached
     * device's host, falling back to the local mux for an unknown UDID.
     */
    private void handleMessageWithPairRecordID(UsbmuxProtocolMessage msg) {
        String udid = (String) msg.get(PAIR_RECORD_ID);
        String type = (String) msg.get("MessageType");
        // type is non-null here because channelRead dispatches only messages whose MessageType was
        // found.
        switch (type) {
            case DELETE_PAIR_RECORD:
                devicePairDataCache.remove(udid);
                break;
            case SAVE_PAIR_RECORD:
                try {
                    devicePairDataCache.put(udid, (NSDictionary) msg.getPlistMessage());
                } catch (Exception e) {
                    _log.trace("{} failed to add pair record to cache", msg.get("MessageType"), e);
                }
                break;
            case READ_PAIR_RECORD:
                // A cache miss falls through to default and on to forwarding.
                NSDictionary cachedRecord = devicePairDataCache.get(udid);
                if (cachedRecord != null) {
                    getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(cachedRecord, msg.getTag()));
                    return;
                }
            default:
                break;
        }
        RIDDevice dev = deviceStore.findAttachedDeviceByUDID(udid);
        URI hostURI;
        if (dev != null) {
            hostURI = dev.getHostURI();
        } else {
            hostURI = ForwardLocalMux.getLocalUri();
        }
        // Creates the outbound channel on the first request only; once it exists, hostURI is
        // ignored and that channel is reused.
        getOutboundChannel(hostURI, this);

        CompletableFuture<UsbmuxProtocolMessage> f = new CompletableFuture<>();
        f.whenComplete((res, t) -> {
            if (t != null) {
                _log.warn("{} did not receive response, outbound channel closed", msg.get("MessageType"), t);
                // Closing the client keeps it from waiting for a reply that cannot arrive.
                getInboundChannel().close();
            } else {
                try {
                    NSDictionary pairRecordDataDict = (NSDictionary) res.getPlistMessage();
                    // Only read replies carrying PairRecordData are cached; the reply is forwarded
                    // to the client either way.
                    if (type.equals(READ_PAIR_RECORD) && pairRecordDataDict.containsKey("PairRecordData"))
                        devicePairDataCache.put(udid, pairRecordDataDict);
                } catch (Exception e1) {
                    _log.trace("{} failed to add pair record to cache", msg.get("MessageType"), e1);
                }
                getInboundChannel().writeAndFlush(res);
            }
        });
        sendOutboundRequest(msg, f);
    }

    private void readBUID(UsbmuxProtocolMessage msg) {
        // Reaches the local usbmuxd only when this is the connection's first outbound request;
        // otherwise the existing host channel carries it.
        getOutboundChannel(ForwardLocalMux.getLocalUri(), this);

        CompletableFuture<UsbmuxProtocolMessage> f = new CompletableFuture<>();
        f.whenComplete((res, t) -> {
            if (t != null) {
                _log.warn("ReadBUID did not receive response, outbound channel closed", t);
            } else {
                getInboundChannel().writeAndFlush(res);
            }
        });

        sendOutboundRequest(msg, f);
    }

    /**
     * Builds a usbmux Result dictionary with the given Number and echoes the request's tag so the
     * client can match the two.
     */
    private ChannelFuture sendInboundResult(int number, int tag) {
        NSDictionary dict = new NSDictionary();
        dict.put("MessageType", "Result");
        dict.put("Number", number);
        return getInboundChannel().writeAndFlush(new UsbmuxProtocolMessage(dict, tag));
    }

    /**
     * Allows one outstanding host request per connection: a second call before accept or the close
     * listener clears the future throws IllegalStateException and its message is not sent. Callers
     * must create the outbound channel first, since the null arguments below make
     * getOutboundChannel throw otherwise.
     */
    private ChannelFuture sendOutboundRequest(UsbmuxProtocolMessage message, CompletableFuture<UsbmuxProtocolMessage> responseFuture) {
        if (!pendingRequestFuture.compareAndSet(Optional.empty(), Optional.of(responseFuture)))
            throw new IllegalStateException("Another request is in progress");
        pendingRequest = message;
        return getOutboundChannel(null, null).writeAndFlush(message);
    }

    /**
     * Logs instead of throwing when a pipeline change fails, for example on an absent handler
     * name, so the remaining steps of the switch still run.
     */
    void tryPipelineConsumer(ChannelPipeline pipeline, Consumer<ChannelPipeline> consumer) {
        try {
            consumer.accept(pipeline);
        } catch (Exception ex) {
            _log.warn("Unable to complete pipeline operation", ex);
        }
    }

    private void connect(UsbmuxProtocolMessage msg) throws Exception {
        // DeviceID is the virtual ID from the store; it is replaced by the device's real ID before
        // the request reaches the host.
        int deviceId = (int) msg.get("DeviceID");
        device = deviceStore.findDeviceByVirtualID(deviceId);
        URI uri = device != null ? device.getHostURI() : null;
        // unknown low device IDs are handed to the local usbmuxd
        if (uri == null && deviceId < RIDDeviceStore.INITIAL_VIRTUAL_ID) uri = ForwardLocalMux.getLocalUri();
        // For example, an ID in the virtual range that no store device owns gets BADDEV, and no
        // outbound channel is opened.
        if (uri == null) {
            _log.warn("Unable to connect to local device with ID {}, device not found", deviceId);
            sendInboundResult(USBMUX_RESULT_BADDEV, msg.getTag());
            return;
        }

        CompletableFuture<UsbmuxProtocolMessage> responseFuture = new CompletableFuture<>();
        final Channel oc = getOutboundChannel(uri, this);
        final Channel ic = getInboundChannel();

        if (device != null) {
            // Records the device's UDID on both channels' entries in the forwarder's open-channel
            // maps, only where an entry already exists.
            IosNettyForwarder.openHostChannels.asMap().computeIfPresent(oc, (c, md) -> {
                md.setUDID(device.getUDID());
                return md;
            });
            IosNettyForwarder.openClientChannels.asMap().computeIfPresent(ic, (c, md) -> {
                md.setUDID(device.getUDID());
                return md;
            });
        }
        // Pauses client reads so no bytes arrive between the Connect request and the pipeline
        // switch, when the usbmux codec would misread raw traffic.
        ic.config().setAutoRead(false);

        responseFuture.whenComplete((response, t) -> {
            oc.config().setAutoRead(false);
            if (t != null) {
                _log.warn("Connect did not receive response, outbound channel closed", t);
                // as for other requests, the client is closed rather than left waiting
                ic.close();
                return;
            }

            // The outbound pipeline switches at once; the inbound one must wait until the response
            // is written, because encoding it still needs the usbmux codec.
            tryPipelineConsumer(oc.pipeline(), p -> {
                _log.debug("Removing {} from {}", "usbmuxd_codec", oc);
                p.remove("usbmuxd_codec");
            });
            tryPipelineConsumer(oc.pipeline(), p -> p.replace("usbmuxd_handler", "forwarder", new ChannelForwarderHandler(ic, oc)));
            // The host's response is relayed unchanged, and the switch runs once the write
            // finishes, whether or not it succeeded.
            ic.writeAndFlush(response).addListener(f -> {
                tryPipelineConsumer(ic.pipeline(), p -> {
                    _log.debug("Removing {} from {}", "usbmuxd_codec", ic);
                    p.remove("usbmuxd_codec");
                });
                tryPipelineConsumer(ic.pipeline(), p -> p.replace("usbmuxd_handler", "forwarder", new ChannelForwarderHandler(oc, ic)));

                // Reads resume on both channels only after both handlers are replaced.
                oc.config().setAutoRead(true);
                ic.config().setAutoRead(true);
            });
        });
        NSDictionary dict = (NSDictionary) msg.getPlistMessage();

        if (device != null) {
            // Modifies the client's own dictionary in place; for an unknown low ID sent to the
            // local mux, the ID stays as the client gave it.
            dict.put("DeviceID", device.getRealID());
        }
        sendOutboundRequest(new UsbmuxProtocolMessage(dict, msg.getTag()), responseFuture);
    }

    public Channel getInboundChannel() {
        return inboundChannel;
    }

    public void setInboundChannel(Channel inboundChannel) {
        this.inboundChannel = inboundChannel;
        // Closing the client tears down the host channel; the reverse link is set in
        // getOutboundChannel.
        this.inboundChannel.closeFuture().addListener(f -> {
            if (outboundChannel != null) {
                outboundChannel.close();
            }
        });
    }

    public Channel getOutboundChannel(URI hostURI, Consumer<UsbmuxProtocolMessage> consumer) {
        // hostURI and consumer are used only when creating the channel; calling with nulls before
        // that throws.
        if (outboundChannel == null) {
            if (hostURI == null || consumer == null)
                throw new IllegalStateException("Outbound channel not initialised yet.");
            outboundChannel = deviceStore.newHostChannel(hostURI, consumer);
            outboundChannel.closeFuture().addListener(f -> {
                // Fails any waiting request so its whenComplete handler runs, then closes the
                // client.
                pendingRequestFuture.getAndSet(Optional.empty()).ifPresent(req -> req.completeExceptionally(new IOException("Connection Closed ")));
                pendingRequest = null;
                getInboundChannel().close();
            });
        }
        return outboundChannel;
    }

    @Override
    public void accept(UsbmuxProtocolMessage usbmuxProtocolMessage) {
        // A host message arriving with no request outstanding is dropped.
        pendingRequestFuture.getAndSet(Optional.empty()).ifPresent(reqFuture -> reqFuture.complete(usbmuxProtocolMessage));
        pendingRequest = null;
    }
}
