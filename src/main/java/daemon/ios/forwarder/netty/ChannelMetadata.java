/*
 * Per-channel record of the owning host URI and the served UDID. IosNettyForwarder closes channels
 * whose record matches a detached device or host.
 */
package daemon.ios.forwarder.netty;

import java.net.URI;

public class ChannelMetadata {
    private final URI host;
    private String UDID;

    public ChannelMetadata(URI host) {
        this.host = host;
    }

    public String getUDID() {
        return UDID;
    }

    public void setUDID(String UDID) {
        this.UDID = UDID;
    }

    public URI getHostURI() {
        return host;
    }
}
