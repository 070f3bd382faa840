/*
 * Listens on a local port and, for each accepted connection, installs a SimpleInboundHandler2 that
 * carries the traffic to the remote host, port, path and inner port given at construction. run
 * builds the event loop groups and starts an asynchronous bind, and close closes the server
 * channel and shuts the groups down. Each accepted connection refreshes lastUsedTime, which
 * usable() compares against a one-hour limit. Callers can thereby tell a forwarder that has been
 * idle for an hour, or was never started.
 */
package daemon.android;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SimpleForwarder {

    private static Logger _log = Logger.getLogger(SimpleForwarder.class);

    /**
     * Set at construction and on each accepted connection, so usable() expires one hour after
     * the last one.
     */
    private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());

    private ServerBootstrap bootstrap;
    /**
     * Both groups are created in run and shut down by close.
     */
    NioEventLoopGroup serverFactory;
    NioEventLoopGroup clientFactory;

    private Channel mServerChannel;
    private final String mTunnelName;
    private final SocketAddress mLocalAddress;
    private final SocketAddress mRemoteAddress;
    private final int mRemoteInnerTargetPort;
    private String remotePath;
    private boolean secured;


    /**
     * Both addresses are resolved here, so an unknown remote host fails construction with
     * UnknownHostException before anything is bound. The local address supplies only the port,
     * because run binds to all interfaces.
     */
    public SimpleForwarder(String tunnelName, int localPort, String remoteHost, int remotePort, int remoteInnerPort, String remotePath, boolean secured) throws UnknownHostException {

        mTunnelName = tunnelName;
        mLocalAddress =new InetSocketAddress(InetAddress.getLocalHost(), localPort);
        this.remotePath = remotePath;
        this.secured = secured;
        mRemoteAddress = new InetSocketAddress(InetAddress.getByName(remoteHost), remotePort);
        mRemoteInnerTargetPort = remoteInnerPort;
    }

    public int getRemotePort() {
        return ((InetSocketAddress)mRemoteAddress).getPort();
    }

    public void run() {

        _log.info("Forwarding *:" + ((InetSocketAddress)mLocalAddress).getPort() + " to " + ((InetSocketAddress)mRemoteAddress).getHostName() + ":" +  ((InetSocketAddress)mRemoteAddress).getPort() + " ...");
        serverFactory = new NioEventLoopGroup();
        clientFactory = new NioEventLoopGroup();

        bootstrap = new ServerBootstrap().group(serverFactory).channel(NioServerSocketChannel.class);

        // The host and port are read once here and shared by every handler this bootstrap creates.
        String remoteHost = ((InetSocketAddress)mRemoteAddress).getHostName();
        int remotePort = ((InetSocketAddress)mRemoteAddress).getPort();
        // Each accepted connection gets its own tunnel to the remote inner port.
        bootstrap.childHandler(new ChannelInitializer<NioSocketChannel>() {
            @Override
            protected void initChannel(NioSocketChannel ch) {
                lastUsedTime.set(System.currentTimeMillis());
                SimpleInboundHandler2 simpleInHandler = new SimpleInboundHandler2(remoteHost, remotePort,
                    remotePath, secured, mRemoteInnerTargetPort);
                ch.pipeline().addLast("handler", simpleInHandler);
            }
        });
        int localPort = ((InetSocketAddress)mLocalAddress).getPort();
        // Binding is asynchronous, but its channel is known at once, so close() can close it at any
        // time, even before the bind completes or after it failed.
        mServerChannel = bootstrap.bind(new InetSocketAddress(localPort)).channel();
    }

    public void close() {
        // Does nothing if run has not been called yet.
        if (bootstrap != null) {
            try {
                // await blocks the caller until the close completes. An interrupt skips the
                // failure check, but the groups are still shut down below.
                ChannelFuture channelFuture = mServerChannel.close().await();
                if (!channelFuture.isSuccess()) {
                    _log.error("error closing server channel", channelFuture.cause());
                }
            } catch (InterruptedException e) {
                _log.error("error closing server channel", e);
            }
            Runnable runnable = () -> {
                // getNow returns at once without waiting, so both groups finish shutting down in
                // the background.
                serverFactory.shutdownGracefully().getNow();
                clientFactory.shutdownGracefully().getNow();
            };
            new Thread(runnable).start();
        }
    }

    public String getRemotePath() {
        return remotePath;
    }

    public boolean isSecured() {
        return secured;
    }

    public long getLastUsedTime() {
        return lastUsedTime.get();
    }

    /**
     * 3600000 ms is one hour, so a last use at 10:00 makes the forwarder unusable from 11:00. The
     * result is also false until run has created the bootstrap.
     */
    public boolean usable() {
        return bootstrap != null && System.currentTimeMillis() - getLastUsedTime() < 3600000L;
    }

    /**
     * Calls usable(), so the text reflects the time of the call.
     */
    public String toString() {
        return "Forwarder{" + mTunnelName + ":"+((InetSocketAddress) mLocalAddress).getPort()+"-->" +  getRemotePort() + ", " + DateFormat.getDateTimeInstance().format(new Date(getLastUsedTime())) +",usable = "+ usable() + "}";
    }

    public String getTunnelName() {
        return mTunnelName;
    }
}
