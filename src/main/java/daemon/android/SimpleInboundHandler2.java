/*
 * Bridges one accepted client connection to a websocket tunnel. channelActive opens the tunnel on
 * a separate thread through init, and channelRead wraps each client ByteBuf in a
 * BinaryWebSocketFrame. The callback given to addWebSocketHandler writes tunnel data back to the
 * client. Flow control shares trafficLock: when one side stops being writable, reading on the
 * other side is turned off, and writability callbacks on either side turn it back on. Closing the
 * client closes the tunnel after pending writes flush, and traffic is logged through LogQueue when
 * Forwarder.logTraffic is set.
 */
package daemon.android;

import daemon.ios.common.NettyPipelineUtils;

import forwarder.Forwarder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class SimpleInboundHandler2 extends ChannelInboundHandlerAdapter {

    private static final Logger _log = Logger.getLogger(SimpleInboundHandler2.class);

    /**
     * Guards each write together with the autoRead change it triggers, so a writability callback
     * cannot re-enable reading between the write and the check.
     */
    private final Object trafficLock = new Object();
    private volatile Channel outboundChannel;
    /**
     * A single static event loop group serves the tunnels of all handlers.
     */
    private static final EventLoopGroup NIO_LOOP_GROUP = new NioEventLoopGroup();
    private final String mRemoteHost;
    private final int mRemotePort;
    private String agentPath;
    private boolean secured;
    private int mRemoteInnerPort;

    public SimpleInboundHandler2(String remoteHost, int remotePort, String agentPath, boolean secured, int remoteInnerPort) {
        mRemoteHost = remoteHost;
        mRemotePort = remotePort;
        this.agentPath = agentPath;
        this.secured = secured;
        // When the inner port equals the outer port, the default adb server port is the inner
        // target.
        mRemoteInnerPort = remoteInnerPort == remotePort ? ADBForwarderHandler.DEFAULT_ADB_SERVER_PORT : remoteInnerPort;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // The tunnel is opened on its own thread, which waits up to 20 seconds for the websocket
        // handshake, so the event loop goes on serving its other channels. The client is not read
        // until the tunnel is ready; if opening it fails, the client is closed.
        ctx.channel().config().setAutoRead(false);
        new Thread(() -> {
            try {
                outboundChannel = init(ctx.channel());
                if (!ctx.channel().isActive()) {
                    // the client left while the tunnel was being opened
                    NettyPipelineUtils.closeOnFlush(outboundChannel);
                }
            } catch (Exception e) {
                ctx.pipeline().fireExceptionCaught(e);
            }
        }, "Tunnel for " + ctx.channel()).start();
    }

    /**
     * Blocks the calling thread. sync waits for the TCP connect, and get waits up to 20 seconds
     * for webSockFuture, throwing TimeoutException if it has not completed or ExecutionException
     * if it completed with a failure. The returned channel is the same one that whenComplete
     * stores in outboundChannel.
     */
    public Channel init(final Channel inboundChannel) throws InterruptedException, TimeoutException, ExecutionException {

        // Keeps the client unread until the websocket succeeds, even when init is called directly.
        inboundChannel.config().setAutoRead(false);

        URI uri = NettyPipelineUtils.buildUri(mRemoteHost, mRemotePort, agentPath, secured, mRemoteInnerPort);

        CompletableFuture<Void> webSockFuture = new CompletableFuture<>();

        // Runs when the tunnel's writability changes: once the tunnel can take data again, reading
        // from the client resumes.
        NettyPipelineUtils.WritabilityChanged writabilityChanged = (Channel ch) -> {
            synchronized (trafficLock) {
                if (ch.isWritable()) {
                    inboundChannel.config().setAutoRead(true);
                }
            }
        };

        Bootstrap clientBootstrap = new Bootstrap()
                .group(NIO_LOOP_GROUP)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        // The order proxy, then TLS, then websocket matters because outbound data
                        // passes through Netty handlers from the last added to the first.
                        NettyPipelineUtils.addHTTPProxyHandler(ch, secured, uri);
                        if (secured) {
                            NettyPipelineUtils.addTlsHandler(ch, uri);
                        }
                        NettyPipelineUtils.addWebSocketHandler(webSockFuture, ch, uri, buff -> {
                            synchronized (trafficLock) {
                                // Tunnel data goes to the client. If the client's buffer fills,
                                // the tunnel stops reading until channelWritabilityChanged resumes
                                // it.
                                inboundChannel.writeAndFlush(buff);
                                if (!inboundChannel.isWritable()) {
                                    outboundChannel.config().setAutoRead(false);
                                }
                            }
                        }, writabilityChanged, inboundChannel);
                    }
                });
        ChannelFuture channelFuture = clientBootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort())).sync();
        // On failure the client is closed. On success the tunnel is stored and reading from the
        // client begins, which is the first point at which channelRead can run.
        webSockFuture.whenComplete((res, t) -> {
            if (t != null) {
                _log.error("Could not open channel, ended with an exception", t);
                inboundChannel.close();
            } else {
                outboundChannel = channelFuture.channel();
                inboundChannel.config().setAutoRead(true);
            }
        });
        webSockFuture.get(20, TimeUnit.SECONDS);
        return channelFuture.channel();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msgRead) {
        // The frame wraps this buffer directly rather than copying it.
        ByteBuf msg = (ByteBuf) msgRead;
        // Holds the rendered text so that the info log, which runs later on the log thread, and
        // any failure log share one rendering. getOrSet renders only if the info supplier has not
        // already set it.
        MutableString content = new MutableString();
        if (Forwarder.logTraffic) {
            LogQueue.addInfo(_log, () -> "SHL>" + channelShortDescription(ctx.channel()) + " >>> " + content.set(MessageToString.byteBufferToString(msg)));
        }
        ChannelFuture res;
        try {
            synchronized (trafficLock) {
                // When the tunnel is full, the client stops being read until the
                // writabilityChanged callback resumes it.
                res = outboundChannel.writeAndFlush(new BinaryWebSocketFrame(msg));
                if (!outboundChannel.isWritable()) {
                    ctx.channel().config().setAutoRead(false);
                }
            }
        } catch (Exception e) {
            LogQueue.addError(_log, () -> "SHL> Failed to forward on " + channelShortDescription(ctx.channel()) + " >>> " + content.getOrSet(() -> MessageToString.byteBufferToString(msg)), e);
            // Rethrowing lets Netty deliver the failure to exceptionCaught, which closes the
            // client.
            throw e;
        }
        // The listener is attached only when traffic logging is on, so failed writes go unreported
        // here otherwise.
        if (res != null && Forwarder.logTraffic) {
            res.addListener((ChannelFutureListener) f -> {
                if (!f.isSuccess()) {
                    LogQueue.addWarn(_log, () -> "SHL> Failed to foreward " + channelShortDescription(ctx.channel()) + " >>> " + content.getOrSet(() -> MessageToString.byteBufferToString(msg)));
                }
            }
            );
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // This is null when the client leaves before the tunnel is stored, and in that case the
        // thread started in channelActive closes the tunnel.
        if (outboundChannel != null) {
            if (Forwarder.logTraffic) {
                LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " + channelShortDescription(ctx.channel()));
            }
            NettyPipelineUtils.closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
        // super passes the exception down the pipeline first. Only its cause is logged, not the
        // exception itself.
        super.exceptionCaught(ctx, e);
        LogQueue.addError(_log, "Exception caught : ", e.getCause());
        if (Forwarder.logTraffic) {
            LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " + channelShortDescription(ctx.channel()));
        }
        // Closing the client triggers channelInactive, which closes the tunnel.
        NettyPipelineUtils.closeOnFlush(ctx.channel());
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        synchronized (trafficLock) {
            // The null check covers writability changes that arrive before the tunnel is stored.
            if (ctx.channel().isWritable() && outboundChannel != null) {
                // was able to flush out data, start to read the next chunk
                outboundChannel.config().setAutoRead(true);
            }
        }
    }

    /**
     * For example, client port 51234, tunnel local port 40000 and inner port 7000 give " 51234 (=>
     * 40000 ..>7000)". A missing address or tunnel prints null.
     */
    private String channelShortDescription(Channel ch) {
        Channel counterpart = outboundChannel;
        StringBuilder sb = new StringBuilder(" ");
        sb.append(getSocketAddressPort(ch.remoteAddress()));
        sb.append(" (=> ");
        // Before init has run there is no counterpart to name.
        sb.append(counterpart == null ? null : getSocketAddressPort(counterpart.localAddress()));
        sb.append(" ..>").append(mRemoteInnerPort);
        return sb.append(')').toString();
    }

    /**
     * Assumes an InetSocketAddress, and passes null through as null.
     */
    private static Integer getSocketAddressPort(SocketAddress sa) {
        return sa == null ? null : ((InetSocketAddress) sa).getPort();
    }

    /**
     * A single-slot cache for rendered message text. set returns its argument so it can be used
     * inside a string expression.
     */
    private static final class MutableString {

        private String mS = null;

        String set(String s) {
            this.mS = s;
            return mS;
        }

        String getOrSet(Supplier<String> composer) {
            return mS == null ? set(composer.get()) : mS;
        }
    }
}
