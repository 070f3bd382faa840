/*
 * start registers one agent object under both agent service names, adds the cloud only when a data
 * file is given, and binds to loopback only. HttpHandler hands each decoded invocation to a thread
 * pool, off the event loop, and invoke answers with a serialized RemoteInvocationResult, errors
 * included. tunnel pauses reads, connects to the target port, swaps HttpHandler for a frame relay
 * and resumes reading only after the WebSocket handshake.
 */
package standin;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Stand-in for the remote agent machine and, with -cloud, the cloud server, on one port: Spring
 * HTTP invoker calls to [/any/path]/remoting/SERVICE, and WebSocket tunnels at
 * [/any/path]/experi_ws_forward?port=N that relay to TCP port N of this machine (N=5037 goes to the
 * stand-in device's adb server).
 *
 * java -cp target/rdb.jar standin.StandIn -port 8090 -serials U1[,U2] [-prop name=value ...]
 *      [-cloud stubs/cloud-data.json]
 */
public class StandIn {

    @Parameter(names = "-port", description = "Port to serve", required = true)
    int port;
    @Parameter(names = "-serials", description = "Serials of the stand-in Android devices")
    List<String> serials = new ArrayList<>();
    @Parameter(names = "-prop", description = "Device property name=value, answered by getprop")
    List<String> props = new ArrayList<>();
    @Parameter(names = "-cloud", description = "Data file of the stand-in cloud server's users and devices")
    String cloudData;

    private final Map<String, Object> services = new HashMap<>();
    private final ExecutorService calls = Executors.newCachedThreadPool();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private StandInDevice device;

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn();
        JCommander.newBuilder().addObject(standIn).build().parse(args);
        standIn.start();
        System.out.println("Stand-in agent listening on port " + standIn.port);
    }

    public void start() throws Exception {
        Map<String, String> properties = new HashMap<>();
        for (String prop : props) {
            // Each value is split at its first '=', so a=b=c gives name a and value b=c; a value
            // without '=' throws.
            properties.put(prop.substring(0, prop.indexOf('=')), prop.substring(prop.indexOf('=') + 1));
        }
        device = new StandInDevice(serials, properties);
        StandInAgentService agent = new StandInAgentService(device);
        services.put("AgentService", agent);
        services.put("IosDevicesService", agent);
        if (cloudData != null) {
            services.put("CloudServerFacade", new StandInCloud(cloudData));
        }
        new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(16777216), new HttpHandler());
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), port).sync();
    }

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            String path = uri.path();
            if (path.endsWith("/experi_ws_forward") && uri.parameters().containsKey("port")) {
                int target = Integer.parseInt(uri.parameters().get("port").get(0));
                tunnel(ctx, request, target == 5037 ? device.getPort() : target);
            } else if (path.contains("/remoting/") && services.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
                Object service = services.get(path.substring(path.lastIndexOf('/') + 1));
                ObjectInputStream in = new ObjectInputStream(new ByteBufInputStream(request.content()));
                RemoteInvocation invocation = (RemoteInvocation) in.readObject();
                String authorization = request.headers().get(HttpHeaderNames.AUTHORIZATION);
                calls.execute(() -> invoke(ctx, service, invocation, authorization));
            } else {
                ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND))
                        .addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    private void invoke(ChannelHandlerContext ctx, Object service, RemoteInvocation invocation, String authorization) {
        RemoteInvocationResult result;
        try {
            result = new RemoteInvocationResult(invocation.invoke(authorize(service, authorization)));
        } catch (InvocationTargetException e) {
            result = new RemoteInvocationResult(e);
        } catch (Exception e) {
            result = new RemoteInvocationResult(new InvocationTargetException(e));
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(result);
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.wrappedBuffer(bytes.toByteArray()));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/x-java-serialized-object");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.size());
            ctx.writeAndFlush(response);
        } catch (Exception e) {
            ctx.close();
        }
    }

    /**
     * The cloud checks who calls; the agent does not.
     */
    private Object authorize(Object service, String authorization) {
        return service instanceof StandInCloud ? ((StandInCloud) service).forCaller(authorization) : service;
    }

    private void tunnel(ChannelHandlerContext ctx, FullHttpRequest request, int target) {
        Channel client = ctx.channel();
        client.config().setAutoRead(false);
        String url = "ws://" + request.headers().get(HttpHeaderNames.HOST) + request.uri();
        WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory(url, null, false, 16777216).newHandshaker(request);
        new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext tcp, Object msg) {
                        client.writeAndFlush(new BinaryWebSocketFrame((ByteBuf) msg));
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext tcp) {
                        client.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
                    }
                })
                .connect(InetAddress.getLoopbackAddress(), target)
                .addListener((ChannelFutureListener) connected -> {
                    if (!connected.isSuccess()) {
                        client.close();
                        return;
                    }
                    Channel tcp = connected.channel();
                    client.pipeline().replace(HttpHandler.class, "relay", new SimpleChannelInboundHandler<WebSocketFrame>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ws, WebSocketFrame frame) {
                            if (frame instanceof CloseWebSocketFrame) {
                                tcp.close();
                            } else {
                                tcp.writeAndFlush(frame.content().retain());
                            }
                        }

                        @Override
                        public void channelInactive(ChannelHandlerContext ws) {
                            tcp.close();
                        }
                    });
                    handshaker.handshake(client, request).addListener(f -> client.config().setAutoRead(true));
                });
        // SimpleChannelInboundHandler releases the request when channelRead0 returns, but the
        // handshake uses it later, so it is held until the client channel closes.
        request.retain();
        client.closeFuture().addListener(f -> request.release());
    }
}
