package forwarder;

import utils.Utils;

/**
 * Base of the forwarders; holds the setting that turns traffic logging on.
 */
public abstract class Forwarder {

    /**
     * Read once at class load through getAppProp, so Configuration must be initialized before this
     * class is first used.
     */
    public static boolean logTraffic = Utils.readLogTraffic(false);
}
