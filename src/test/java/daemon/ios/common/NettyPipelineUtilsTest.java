/*
 * Installs NettyPipelineUtils' web-socket client handlers on an EmbeddedChannel, fires the
 * handshake-complete event by hand, writes one 600000-byte buffer and collects the outbound binary
 * frames. It checks that the write is cut into frames of at most 262144 bytes and that the written
 * buffer is released.
 */
package daemon.ios.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class NettyPipelineUtilsTest {

    @Test
    void aLargeWriteGoesOutInFramesThatEachHoldTheirBytes() {
        EmbeddedChannel channel = new EmbeddedChannel();
        NettyPipelineUtils.addWebSocketHandler(new CompletableFuture<>(), channel, URI.create("ws://localhost:1/experi_ws_forward?port=27015"), null, null, null);
        // No server takes part, so the handshake-complete event is fired on the pipeline directly.
        channel.pipeline().fireUserEventTriggered(WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE);

        ByteBuf data = Unpooled.buffer(600000).writeZero(600000);
        channel.writeOutbound(data);
        List<Integer> frames = new ArrayList<>();
        // readOutbound returns null once the queue is empty; other outbound objects are skipped,
        // and each frame is released after it is counted.
        for (Object out; (out = channel.readOutbound()) != null; ) {
            if (out instanceof BinaryWebSocketFrame) {
                frames.add(((BinaryWebSocketFrame) out).content().readableBytes());
                ((BinaryWebSocketFrame) out).release();
            }
        }
        // 600000 = 2 × 262144 + 75712.
        assertEquals(List.of(262144, 262144, 75712), frames);
        // A reference count of 0 shows the handlers released the written buffer after framing it.
        assertEquals(0, data.refCnt());
    }
}
