/*
 * Wraps a channel for logging. For kqueue domain sockets, it looks up the peer process ID and name
 * once at construction, so toString can show which local process is on the other end.
 */
package daemon.ios.forwarder.netty;

import io.netty.channel.Channel;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ProcessUtils;

public class ChannelWrapper {
    private static final Logger log = LoggerFactory.getLogger(ChannelWrapper.class);

    private final Channel c;
    private int peerPID;
    private String peerName;

    ChannelWrapper(Channel c) {
        this.c = c;

        if (this.c instanceof KQueueDomainSocketChannel)
            try {
                peerPID = ((KQueueDomainSocketChannel) this.c).peerCredentials().pid();
                // A PID of 0 skips the name lookup. Lookup failures are only logged and leave the
                // name null, so toString falls back to the channel's own text.
                if (peerPID != 0)
                    peerName = ProcessUtils.getProcName(ProcessUtils.getProcPath(peerPID));
            } catch (IOException | ExecutionException e) {
                log.warn("Unable to get peer pid of {}", c, e);
            }
    }

    public Channel getChannel() {
        return c;
    }

    public String toString() {
        if (peerName != null)
            return "[id: 0x" + c.id() + ", " + peerName + "(" + peerPID + ")]";
        else
            return c.toString();
    }
}
