/*
 * One lazily made kqueue event loop group is shared by every channel. newServerChannel moves the
 * existing socket aside before binding at its old path, then makes it read-write for all users.
 * addTrafficShaping adds a handler at the pipeline head only when either limit is positive.
 */
package com.experitest.iosinfra.usbmux;

import com.experitest.iosinfra.channel.traffic.NettyTrafficShapingParameters;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Replacement for the maker's usbmux sockets (macOS, kqueue): clients of a usbmuxd socket, and the
 * server that takes the place of /var/run/usbmuxd after moving the real one to /var/run/usbmuxx.
 */
public enum UsbmuxChannelFactory {
    INSTANCE;

    private static final Path USBMUXD = Paths.get("/var/run/usbmuxd");
    private static final Path USBMUXX = Paths.get("/var/run/usbmuxx");

    private KQueueEventLoopGroup group;

    private synchronized KQueueEventLoopGroup group() {
        if (group == null) {
            group = new KQueueEventLoopGroup();
        }
        return group;
    }

    /**
     * Connected before it returns, with auto-read off: the caller adds its handlers and reads.
     */
    public Channel newChannel(String socketPath) {
        return new Bootstrap()
                .group(group())
                .channel(KQueueDomainSocketChannel.class)
                .option(ChannelOption.AUTO_READ, false)
                .handler(new ChannelInitializer<KQueueDomainSocketChannel>() {
                    @Override
                    protected void initChannel(KQueueDomainSocketChannel ch) {
                    }
                })
                .connect(new DomainSocketAddress(socketPath)).syncUninterruptibly().channel();
    }

    public Channel newServerChannel(ChannelInitializer<KQueueDomainSocketChannel> initializer) throws IOException {
        Files.move(USBMUXD, USBMUXX, StandardCopyOption.REPLACE_EXISTING);
        try {
            Channel channel = new ServerBootstrap()
                    .group(group())
                    .channel(KQueueServerDomainSocketChannel.class)
                    .childHandler(initializer)
                    .bind(new DomainSocketAddress(USBMUXD.toString())).sync().channel();
            Files.setPosixFilePermissions(USBMUXD, PosixFilePermissions.fromString("rw-rw-rw-"));
            return channel;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while binding " + USBMUXD, e);
        }
    }

    public static void addTrafficShaping(Channel channel, NettyTrafficShapingParameters parameters) {
        if (parameters.getWriteLimit() > 0 || parameters.getReadLimit() > 0) {
            channel.pipeline().addFirst("traffic_shaping", new ChannelTrafficShapingHandler(
                    parameters.getWriteLimit(), parameters.getReadLimit(), parameters.getCheckInterval()));
        }
    }
}
