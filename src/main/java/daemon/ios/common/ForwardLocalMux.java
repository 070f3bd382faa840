/*
 * Registers a device, keyed by udid, with a remote agent's management service and keeps
 * process-wide tables of open Netty channels. The start method rejects a null udid or a device the
 * subclass reports as in use. It then builds an AgentManagementService client and passes it to the
 * subclass through addDeviceInfo. Subclasses pass each accepted client channel to
 * addIncomingChannel, which records it in the static openClientChannels cache. Each entry is
 * tagged with whatever URI the static setLocalUri last stored.
 */
package daemon.ios.common;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.image.agent.InternalException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import daemon.ForwarderHandler;
import daemon.ios.forwarder.netty.ChannelMetadata;

import io.netty.channel.Channel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ForwardLocalMux implements ForwarderHandler {

    private static final Logger _log = LoggerFactory.getLogger(ForwardLocalMux.class);
    public static final String CLIENT_LOGGER = "client_logger";
    private static URI localUri;
    /**
     * Evaluated once at class load: true when the traceLogNetty system property is exactly "1" or
     * trace logging is enabled for this class's logger.
     */
    public static final boolean SHOULD_TRACE_NETTY = "1".equals(System.getProperty("traceLogNetty")) || _log.isTraceEnabled();

    /**
     * Weak keys let a channel that nothing else references drop out of the cache without explicit
     * removal, and make Guava compare keys by identity; the removal listener only logs.
     */
    public static final Cache<Channel, ChannelMetadata> openHostChannels = CacheBuilder.newBuilder().weakKeys().removalListener(notification -> _log.debug("Removed channel {} from openHostChannels", notification.getKey())).build();
    public static final Cache<Channel, ChannelMetadata> openClientChannels = CacheBuilder.newBuilder().weakKeys().removalListener(notification -> _log.debug("Removed channel {} from openClientChannels", notification.getKey())).build();

    @Override
    public synchronized void start(String udid, String remoteAddress, int remotePort, String agentPath, boolean isSecured) {
        AgentManagementService service;
        if (udid == null)
            throw new InternalException(null, "Device wasn't set", "USER_INPUT_ERROR");
        _log.info("Adding device {} for remote debug", udid);
        if (isDeviceUnderUse(udid))
            throw new InternalException(null, "Device " + udid +
                    " is already under remote debug", "USER_INPUT_ERROR");
        try {
            // A non-empty agentPath routes through the path-based exporter under the service name
            // "AgentService"; a null or empty path connects directly with the factory client, both
            // with the value 30000 as timeout.
            if (agentPath != null && !agentPath.isEmpty()) {
                service = ForwarderHandler.createServiceExporter(remoteAddress, remotePort, agentPath, 30000, isSecured, "AgentService", AgentManagementService.class);
            } else {
                service = AgentManagementClientFactory.create(remoteAddress, remotePort, 30000, isSecured);
            }
            addDeviceInfo(udid, service, remoteAddress, remotePort, agentPath, isSecured);
            _log.info("Device forwarding started for udid {} on agent {}:{}", udid, remoteAddress, remotePort);
        } catch (Exception e) {
            String msg = String.format("Failed to add device=%s to remote debug", udid);
            _log.error(msg);
            throw new InternalException(e, msg, "INTERNAL_ERROR");
        }
    }

    protected abstract void addDeviceInfo(String udid, AgentManagementService service, String remoteAddress, int remotePort, String agentPath, boolean isSecured);

    protected abstract boolean isDeviceUnderUse(String udid);

    protected void addIncomingChannel(Channel incomingChannel) {
        _log.debug("Adding channel {} to openClientChannels [{}]", incomingChannel, openClientChannels.size());
        openClientChannels.put(incomingChannel, new ChannelMetadata(localUri));
        // Removing the entry on close keeps closed channels out of the map instead of waiting for
        // their weak keys to be collected.
        incomingChannel.closeFuture().addListener(f -> {
            _log.debug("Removing channel {} from openClientChannels [{}]", incomingChannel, openClientChannels.size());
            openClientChannels.asMap().remove(incomingChannel);
        });
        // When tracing, the logger is appended at ERROR level, so client traffic shows up even
        // when lower log levels are filtered out.
        if (SHOULD_TRACE_NETTY) {
            incomingChannel.pipeline().addLast(CLIENT_LOGGER, new LoggingHandler("clientLogger", LogLevel.ERROR));
        }
    }

    public static URI getLocalUri() {
        return localUri;
    }

    protected static void setLocalUri(URI localUri) {
        ForwardLocalMux.localUri = localUri;
    }

    @Override
    public void stop() {
    }
}
