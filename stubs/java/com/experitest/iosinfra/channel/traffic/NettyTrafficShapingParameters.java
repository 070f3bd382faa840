package com.experitest.iosinfra.channel.traffic;

/**
 * Replacement for the maker's traffic shaping settings: bytes per second limits (0 for none) and
 * the check interval in ms, read from the system properties PREFIX.write, PREFIX.read and
 * PREFIX.interval.
 */
public class NettyTrafficShapingParameters {

    private final long writeLimit;
    private final long readLimit;
    private final long checkInterval;

    private NettyTrafficShapingParameters(long writeLimit, long readLimit, long checkInterval) {
        this.writeLimit = writeLimit;
        this.readLimit = readLimit;
        this.checkInterval = checkInterval;
    }

    public static NettyTrafficShapingParameters parseAndUpdate(String prefix) {
        return new NettyTrafficShapingParameters(
                Long.getLong(prefix + ".write", 0),
                Long.getLong(prefix + ".read", 0),
                Long.getLong(prefix + ".interval", 1000));
    }

    public long getWriteLimit() {
        return writeLimit;
    }

    public long getReadLimit() {
        return readLimit;
    }

    public long getCheckInterval() {
        return checkInterval;
    }
}
