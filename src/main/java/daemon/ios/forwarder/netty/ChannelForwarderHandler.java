/*
 * Netty inbound handler that writes and flushes every message read on one channel to another
 * channel. It closes that other channel when its own goes inactive. It forwards in one direction
 * only, so a two-way link needs one instance per channel.
 */
package daemon.ios.forwarder.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Really simple handler that simply forwards bytes from one channel to another
 */
public class ChannelForwarderHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(ChannelForwarderHandler.class);

    private final ChannelWrapper outgoing;
    private final ChannelWrapper incoming;

    public ChannelForwarderHandler(Channel outgoing, Channel incoming) {
        this.outgoing = new ChannelWrapper(outgoing);
        this.incoming = new ChannelWrapper(incoming);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Propagates disconnects: once this side goes inactive, the peer channel is closed as
        // well.
        outgoing.getChannel().close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        // Non-ByteBuf messages are forwarded too, only logged as a warning. Ownership of msg
        // passes to writeAndFlush, so it is not released here.
        if (msg instanceof ByteBuf) {
            if (log.isTraceEnabled())
                log.trace("{}: FORWARD {} bytes", this, ((ByteBuf) msg).readableBytes());
        } else
            log.warn("{}: FORWARD {}", this, msg);

        outgoing.getChannel().writeAndFlush(msg);
    }

    @Override
    public String toString() {
        return "ChannelForwarderHandler{ " + incoming + " -> " + outgoing + " }";
    }
}
