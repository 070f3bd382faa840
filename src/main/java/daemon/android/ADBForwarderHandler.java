/*
 * Singleton that serves the adb server port on loopback for devices forwarded from agents. Adding
 * a device starts the listener on first use, on the port set in the app properties or on 5037.
 * Each client connection gets a RequestDecoder that frames one request at a time and hands it to a
 * worker thread. There, ADB32ProtocolParser picks a policy that answers from the shared ADBState.
 * A message carrying a serial turns the connection into a tunnel to that device's agent; after
 * that, requests go straight to the device, except host services, which are rewritten to name the
 * device's serial.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;

import daemon.ios.common.ForwardLocalMux;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import utils.AppPropConst;
import utils.NamedThreadFactory;
import utils.Utils;

/**
 * Serves the local adb server port for the Android devices under remote debugging: requests are
 * answered from the state by the protocol parser, and a request for a device opens a tunnel to the
 * adb server on that device's agent.
 */
public class ADBForwarderHandler extends ForwardLocalMux {

    private static final Logger log = Logger.getLogger(ADBForwarderHandler.class);
    /**
     * Standard adb server port, used when the app property is not set.
     */
    public static final int DEFAULT_ADB_SERVER_PORT = 5037;

    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static ADBForwarderHandler instance;

    /**
     * Devices and forwarders that every request is answered from; shared by all client connections
     * and worker threads.
     */
    private final ADBState mState = new ADBState();
    /**
     * Worker threads for answers, which may block; each is named with the adb-request- prefix and
     * is a daemon thread.
     */
    private final ExecutorService requestExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("adb-request-"));
    /**
     * Tracks the accepted client channels so stop can close them all at once.
     */
    private final ChannelGroup clientChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * The parser and the event loop are created on the first listen and kept after stop, so a
     * later listen reuses them.
     */
    private ADB32ProtocolParser parser;
    private EventLoopGroup group;
    private Channel serverChannel;

    public static synchronized ADBForwarderHandler getInstance() {
        if (instance == null) {
            instance = new ADBForwarderHandler();
        }
        return instance;
    }

    public ADBState getState() {
        return mState;
    }

    /**
     * Starts the listener before registering the device, so the device is served as soon as it is
     * in the state. Being synchronized, only one caller can bind.
     */
    @Override
    protected synchronized void addDeviceInfo(String udid, AgentManagementService service, String remoteAddress, int remotePort, String agentPath, boolean isSecured) {
        listen();
        mState.addDevice(udid, service, remoteAddress, remotePort, agentPath, isSecured);
    }

    @Override
    protected boolean isDeviceUnderUse(String udid) {
        // A device is in use when any entry in the state has a matching serial.
        for (ARDevice device : mState.getDevices()) {
            if (device.sameSerial(udid)) {
                return true;
            }
        }
        return false;
    }

    public void removeDevice(String udid) {
        mState.removeDevice(udid);
    }

    @Override
    public synchronized void stop() {
        // Closing the server channel first stops new clients; setting it to null lets a later
        // addDeviceInfo bind again.
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            serverChannel = null;
        }
        // Closes every client connection that is still open.
        clientChannels.close();
        for (ARDevice device : mState.getDevices()) {
            mState.removeDevice(device.getSerialNumber());
        }
    }

    private void listen() {
        if (serverChannel != null) {
            return;
        }
        if (parser == null) {
            parser = new ADB32ProtocolParser(Utils.getAdbPath());
        }
        if (group == null) {
            group = new NioEventLoopGroup();
        }
        String portSetting = Utils.getAppProp(AppPropConst.DAEMON_ADB_SERVER_PORT);
        // An unset property falls back to 5037. A value that is not a number throws
        // NumberFormatException out of listen, and so out of addDeviceInfo, before the device is
        // added.
        int port = portSetting == null ? DEFAULT_ADB_SERVER_PORT : Integer.parseInt(portSetting.trim());
        // Binds to loopback only and waits for the bind; if the bind fails, the failure is thrown
        // from here.
        serverChannel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The group drops channels once they close, so stop reaches only live
                        // clients.
                        clientChannels.add(ch);
                        // Named so that openTunnel can find this decoder and record the tunnelled
                        // serial on it.
                        ch.pipeline().addLast("adb_request", new RequestDecoder());
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .syncUninterruptibly().channel();
        log.info("Serving adb clients on port " + port);
    }

    /**
     * Reads one request (four hex digits of length, then the text) and answers it off the event
     * loop, since answers may wait for a device or call the agent. Once the connection is tunnelled
     * to a device, the next request goes to the device, unless it is a host service for that
     * device (as adb sends "forward" after selecting the transport): that one is answered here.
     */
    private class RequestDecoder extends ByteToMessageDecoder {
        /**
         * Serial of the device this connection is tunnelled to; null until openTunnel sets it from
         * a worker thread.
         */
        private String serial;

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // Waits until the four hex length digits have arrived; the bytes stay in the buffer
            // until more come.
            if (in.readableBytes() < ADB32ProtocolParser.HEX_PREFIX_SIZE) {
                return;
            }
            // Reads the length without moving the reader index. For example, "0018" gives 24, and
            // a request that is only partly there is read again whole later.
            int length = Integer.parseInt(in.toString(in.readerIndex(), ADB32ProtocolParser.HEX_PREFIX_SIZE, StandardCharsets.US_ASCII), 16);
            if (in.readableBytes() < ADB32ProtocolParser.HEX_PREFIX_SIZE + length) {
                return;
            }
            // Consumes the prefix and the body together; raw keeps its length prefix because
            // answer passes it to the parser in that form.
            String raw = in.readCharSequence(ADB32ProtocolParser.HEX_PREFIX_SIZE + length, StandardCharsets.UTF_8).toString();
            // Once tunnelled, a request that is not a host: service belongs to the device: it is
            // passed on as bytes and the decoder removes itself, so later bytes reach the tunnel
            // handler without framing.
            if (serial != null && !raw.startsWith("host:", ADB32ProtocolParser.HEX_PREFIX_SIZE)) {
                out.add(Unpooled.copiedBuffer(raw, StandardCharsets.UTF_8));
                ctx.pipeline().remove(this);
                return;
            }
            if (serial != null) {
                // Example: "0018host:forward:tcp:1;tcp:2" on a connection tunnelled to U1 becomes
                // "host-serial:U1:forward:tcp:1;tcp:2" with its length prefix computed again, so
                // the policy answers it for that device.
                String request = "host-serial:" + serial + ":" + raw.substring(ADB32ProtocolParser.HEX_PREFIX_SIZE + "host:".length());
                raw = ADBVersion.getHexLen(request) + request;
            }
            String request = raw;
            Channel client = ctx.channel();
            // Reading stops so that no further request is decoded while this one is pending;
            // answer turns it back on.
            client.config().setAutoRead(false);
            // Answered on a worker thread so that a policy that waits does not block the event
            // loop.
            requestExecutor.execute(() -> answer(client, request));
        }
    }

    /**
     * Writes the policy's messages in order until one needs a tunnel or closes the connection. Any
     * failure closes the client.
     */
    private void answer(Channel client, String raw) {
        log.debug("adb request: " + raw);
        try {
            Iterator<TFMessage> messages = parser.parse(raw).execute(raw, mState);
            while (messages.hasNext()) {
                TFMessage message = messages.next();
                // A serial marks a request for a device: the remaining messages are not read, and
                // the connection is handed to openTunnel.
                if (message.getSerial() != null) {
                    openTunnel(client, message);
                    return;
                }
                if (message.isCloseConnection()) {
                    // The reply is written first, and the CLOSE listener shuts the connection once
                    // the write completes.
                    client.writeAndFlush(Unpooled.wrappedBuffer(message.getMessage())).addListener(ChannelFutureListener.CLOSE);
                    return;
                }
                client.writeAndFlush(Unpooled.wrappedBuffer(message.getMessage()));
            }
            // Reading resumes only after every reply has been queued, so the answer to the next
            // request comes after them.
            client.config().setAutoRead(true);
        } catch (Exception e) {
            log.error("Failed to answer adb request " + raw, e);
            // Closing the client also drops any request it had pending.
            client.close();
        }
    }

    /**
     * Connects to the device's agent through SimpleInboundHandler2, marks the decoder with the
     * serial, adds the tunnel handler behind it, then sends the device request on the outbound
     * channel. If the serial is no longer in the state, the client is closed instead.
     */
    private void openTunnel(Channel client, TFMessage message) throws Exception {
        ARDevice device = mState.getDevice(message.getSerial());
        if (device == null) {
            client.close();
            return;
        }
        SimpleInboundHandler2 tunnel = new SimpleInboundHandler2(device.getRemoteAddress(), device.getRemotePort(),
                device.getRemotePath(), device.isSecured(), device.getRemoteInnerPort());
        Channel outbound = tunnel.init(client);
        ((RequestDecoder) client.pipeline().get("adb_request")).serial = device.getSerialNumber();
        // Added after the decoder, so the requests the decoder passes on reach it.
        client.pipeline().addLast("tunnel", tunnel);
        // The request that chose the device goes first, before anything the client sends later.
        outbound.writeAndFlush(Unpooled.wrappedBuffer(message.getMessage()));
    }
}
