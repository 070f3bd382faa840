/*
 * Helpers that build a client Netty pipeline which tunnels raw bytes over a WebSocket to a remote
 * agent. buildUri produces the ws or wss target, and the other helpers add an optional HTTP proxy
 * stage, a TLS stage and the WebSocket stage to a channel. Each helper appends with addLast, so
 * the order in which a caller invokes them fixes the handler order. Once the handshake completes,
 * outgoing ByteBufs are cut into binary frames. Incoming binary frame content goes to a consumer
 * or further down the pipeline, and the caller's future is completed.
 */
package daemon.ios.common;

import com.experitest.cloudagent.api.GlobalTrustConf;
import com.experitest.image.agent.InternalException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyConnectionEvent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SimpleTrustManagerFactory;
import io.netty.util.concurrent.PromiseCombiner;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyPipelineUtils {
    private static final Logger log = LoggerFactory.getLogger(NettyPipelineUtils.class);

    /**
     * Holds at most 10 target URIs, each dropped after one minute without access, so the system
     * ProxySelector is asked once per target rather than per connection; an empty Optional is
     * cached too when no HTTP proxy applies.
     */
    private static final LoadingCache<URI, Optional<Proxy>> PROXY_CACHE = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterAccess(1, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<URI, Optional<Proxy>>() {
                        @Override
                        public Optional<Proxy> load(URI uri) {
                            // Only the first proxy of type HTTP is used; DIRECT and SOCKS entries
                            // returned by the selector are skipped.
                            return ProxySelector.getDefault().select(uri).stream().filter(p -> p.type() == Proxy.Type.HTTP).findFirst();
                        }
                    });

    /**
     * Read once at class load from the standard JVM proxy credential properties; each is null when
     * its property is unset.
     */
    public static final String HTTP_PROXY_USER = System.getProperty("http.proxyUser");
    public static final String HTTP_PROXY_PASS = System.getProperty("http.proxyPassword");
    public static final String HTTPS_PROXY_USER = System.getProperty("https.proxyUser");
    public static final String HTTPS_PROXY_PASS = System.getProperty("https.proxyPassword");

    private NettyPipelineUtils() {
    }

    public static URI buildUri(String remoteHost, int remotePort, String agentPath, boolean isSecured, int remoteInnerPort) {
        var sb = new StringBuilder();
        sb.append(isSecured ? "wss" : "ws").append("://").append(remoteHost).append(":").append(remotePort);
        if (StringUtils.isEmpty(agentPath)) {
            sb.append("/");
        } else {
            if (!agentPath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(agentPath).append("/");
        }
        // Any negative inner port leaves the URI ending at the path slash with no forward query.
        if (remoteInnerPort > -1) {
            sb.append("experi_ws_forward?port=").append(remoteInnerPort);
        }

        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new InternalException(e, "Could not create uri from: " + sb.toString(), "INTERNAL_ERROR");
        }
    }

    public static void addHTTPProxyHandler(Channel ch, boolean isSecured, URI forwardingURI) throws URISyntaxException {
        var schema = isSecured ? "https" : "http";
        var proxyUser = isSecured ? HTTPS_PROXY_USER : HTTP_PROXY_USER;
        var proxyPass = isSecured ? HTTPS_PROXY_PASS : HTTP_PROXY_PASS;

        // Swaps ws or wss for http or https so the proxy selector sees a web scheme; the
        // scheme-specific part keeps host, port, path and query unchanged.
        var forProxy = new URI(schema, forwardingURI.getSchemeSpecificPart(), null);
        try {
            PROXY_CACHE.get(forProxy).ifPresent(proxy -> {
                // The proxy handler performs the CONNECT handshake with the scheme-matching
                // credentials, which may be null.
                ch.pipeline().addLast("proxy", new HttpProxyHandler(new InetSocketAddress(((InetSocketAddress) proxy.address()).getHostName(), ((InetSocketAddress) proxy.address()).getPort()), proxyUser, proxyPass));
                ch.pipeline().addLast("proxyRemover", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                        // After the tunnel is established, later bytes must reach the TLS or
                        // WebSocket stages untouched, so the CONNECT-only handlers are taken out;
                        // proxyRemover itself stays in the pipeline.
                        if (evt instanceof ProxyConnectionEvent) {
                            ch.pipeline().remove("proxy"); // responsible for the http CONNECT to the proxy, which is done once for the connection.
                            // This is the name Netty generates for the first unnamed
                            // HttpClientCodec, the one the proxy handler inserts; the WebSocket
                            // codec is registered as httpDecoder and is not affected.
                            ch.pipeline().remove("HttpClientCodec#0");
                        }
                    }
                });
            });
        } catch (ExecutionException e) {
            log.warn("Cannot select proxy", e);
        }
    }

    /**
     * Certificate checking is delegated to the trust managers from GlobalTrustConf, and the
     * certificate must name the host. Passing host and port to the handler enables SNI and
     * host-based session reuse.
     */
    public static void addTlsHandler(Channel ch, URI forwardingURI) throws SSLException {
        SslContext sslCtx = SslContextBuilder.forClient()
                .trustManager(new SimpleTrustManagerFactory() {
                    // Both init overloads do nothing, since trust managers are fetched from
                    // GlobalTrustConf on each request rather than built from a key store here.
                    protected void engineInit(KeyStore keyStore) {
                    }

                    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) {
                    }

                    protected TrustManager[] engineGetTrustManagers() {
                        return GlobalTrustConf.instance().getTrustManagers();
                    }
                })
                .endpointIdentificationAlgorithm("HTTPS")
                .build();

        ch.pipeline().addLast("tls", sslCtx.newHandler(ch.alloc(), forwardingURI.getHost(), forwardingURI.getPort()));
    }

    public static void addWebSocketHandler(CompletableFuture<Void> future, Channel ch, URI forwardingURI, @Nullable Consumer<ByteBuf> consumer, @Nullable WritabilityChanged onWritabilityChanged, @Nullable Channel inbound) {
        // Arguments are no subprotocol, no extensions, no extra headers and a maximum frame
        // payload of 16777216 bytes (16 MiB), the same limit the aggregator below uses.
        var webSocketClientProtocolHandler = new WebSocketClientProtocolHandler(
                forwardingURI, WebSocketVersion.V13, null, false, new DefaultHttpHeaders(), 16777216);

        ch.pipeline().addLast("httpDecoder", new HttpClientCodec());
        ch.pipeline().addLast("aggregator", new HttpObjectAggregator(16777216));
        ch.pipeline().addLast("websocket", webSocketClientProtocolHandler);
        // This handler watches handshake events; the binary framing stage is appended only after
        // HANDSHAKE_COMPLETE, so no write is wrapped into frames before the handshake finishes.
        ch.pipeline().addLast("websockhs", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                // When the WebSocket side goes inactive, the paired inbound channel, if one was
                // given, is flushed and closed.
                closeOnFlush(inbound);
                super.channelInactive(ctx);
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
                    log.debug("Received websocket handler event: {}", evt);
                    // Completion installs the framing stage and then completes the future; a
                    // timeout fails the future with TimeoutException; other handshake states are
                    // only logged.
                    if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                        ch.pipeline().addLast("websocketbin", new ChannelDuplexHandler() {
                            @Override
                            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                                writeWSMessage(ctx, msg, promise);
                            }

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                // The frame's content buffer is handed on as is, so the consumer
                                // or next handler takes over its reference.
                                if (msg instanceof BinaryWebSocketFrame) {
                                    if (consumer != null) {
                                        consumer.accept(((BinaryWebSocketFrame) msg).content());
                                    } else {
                                        ctx.fireChannelRead(((BinaryWebSocketFrame) msg).content());
                                    }
                                } else {
                                    log.warn("{} is not a ByteBuf!", msg);
                                    if (consumer != null) {
                                        // Another frame, such as a continuation of a fragmented
                                        // binary message, gives the consumer its content.
                                        consumer.accept(((WebSocketFrame) msg).content());
                                    } else {
                                        ctx.fireChannelRead(msg);
                                    }
                                }
                            }

                            @Override
                            public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
                                // The caller's callback runs first, and the event is then passed
                                // on to later handlers.
                                if (onWritabilityChanged != null) {
                                    onWritabilityChanged.onWritabilityChanged(ctx.channel());
                                }
                                super.channelWritabilityChanged(ctx);
                            }
                        });
                        future.complete(null);
                    } else if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
                        future.completeExceptionally(new TimeoutException("handshake"));
                    }
                }
            }
        });
    }

    /**
     * Example: a 600000-byte buffer becomes frames of 262144, 262144 and 75712 bytes, and the
     * caller's promise completes once all three writes finish, failing if any of them fails.
     */
    private static void writeWSMessage(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof ByteBuf) {
            var bb = (ByteBuf) msg;
            // Each slice holds its own reference, which its frame write releases; the finally
            // release drops the caller's original reference.
            try {
                var pc = new PromiseCombiner(ctx.executor());
                // An empty buffer skips the loop, so finish completes the caller's promise at once
                // with nothing written; the buffer is still released.
                while (bb.isReadable()) {
                    ByteBuf slice = bb.readRetainedSlice(Math.min(262144, bb.readableBytes()));
                    var slicePromise = ctx.newPromise();
                    ctx.writeAndFlush(new BinaryWebSocketFrame(slice), slicePromise);
                    pc.add(slicePromise);
                }
                pc.finish(promise);
            } catch (Exception ex) {
                log.warn("Writing BinaryWebSocketFrames failed", ex);
            } finally {
                bb.release();
            }
        } else {
            // A message that is not a ByteBuf, such as a prebuilt frame, is still written and
            // flushed unchanged after the warning.
            log.warn("{} is not a ByteBuf!", msg);
            ctx.writeAndFlush(msg, promise);
        }
    }

    /**
     * Closing from the listener of an empty write lets writes queued before it flush first; a null
     * or inactive channel is left alone.
     */
    public static void closeOnFlush(@Nullable Channel ch) {
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Receives the WebSocket channel whose writability changed, so the implementation can read its
     * current isWritable state.
     */
    public interface WritabilityChanged {
        void onWritabilityChanged(Channel channel);
    }

}
