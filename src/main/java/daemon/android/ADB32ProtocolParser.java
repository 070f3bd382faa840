/*
 * Answers ADB host-protocol requests from an IADBState. parse matches each raw request against the
 * regex predicates and returns a policy for it. A raw request is four hex length digits followed
 * by a command such as "host:devices". The policy's execute turns the request and the state into
 * an iterator of TFMessage replies. Each reply is a status word, usually followed by a hex length
 * and a payload; the message also says whether the connection closes after it and, for transport
 * replies, which device serial it targets. Forward requests read and change the forwarders held in
 * the state, and wait-for requests return iterators that listen for state changes.
 */
package daemon.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class ADB32ProtocolParser extends ADBProtocolParser<String, IADBState, TFMessage> {
    private static Logger mLog = Logger.getLogger(ADB32ProtocolParser.class);

    /**
     * Width of the hex length prefix that starts every raw request; both kinds of predicate skip
     * or match exactly this many characters before the command text.
     */
    static final int HEX_PREFIX_SIZE = 4;

    /**
     * Canned replies: a status word, then, for those carrying text, a four-hex-digit length of
     * that text, as in "OKAY0006device", where "device" has six characters.
     */
    private static final byte[] OKAYOKAY = "OKAYOKAY".getBytes();
    private static final byte[] OKAY = "OKAY".getBytes();
    private static final byte[] OKAY0000 = "OKAY0000".getBytes();
    private static final byte[] OKAY_STATE_DEVICE_ONLINE = "OKAY0006device".getBytes();

    private static final byte[] OKAY0007UNKNOWN = "OKAY0007unknown".getBytes();

    private static final byte[] FAIL0000 = "FAIL0000".getBytes();

    private static final byte[] FAIL0014UNKNOWN_HOST_SERVICE = "FAIL0014unknown host service".getBytes();
    private static final byte[] FAIL_NO_DEVICES_FOUND = "FAIL0010no devices found".getBytes();
    private static final byte[] FAIL_DEVICE_NOT_FOUND = "FAIL0019device '(null)' not found".getBytes();
    private static final byte[] FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR = "FAIL001dmore than one device/emulator".getBytes();
    private static final byte[] FAIL_MORE_THAN_ONE_DEVICE = "FAIL0014more than one device".getBytes();

    private static final byte[] FAIL_FORWARD = "FAIL000einternal error".getBytes();
    private static final byte[] FAIL_FORWARD_REBIND = "FAIL001dcannot rebind existing socket".getBytes();

    /**
     * An OKAY followed by a framed FAIL in one reply, sent by the wait-for policies that refuse to
     * wait because more than one device is present.
     */
    private static final byte[] OKAYFAIL_MORE_THAN_ONE_DEVICE = "OKAYFAIL0014more than one device".getBytes();
    private static final byte[] OKAYFAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR = "OKAYFAIL001dmore than one device/emulator".getBytes();

    private static final byte[] FAIL_LISTENER_NOT_FOUND = "FAIL0012listener not found".getBytes();

    /**
     * Prebuilt messages with no serial, queued by both wait iterators: the keep-connection one as
     * the first reply while waiting, and the close ones when the wait ends or no wait is needed.
     */
    private static final TFMessage OKAY_MESSAGE_KEEP_CONNECTION = TFMessage.newInstance(OKAY, false);
    private static final TFMessage OKAY_MESSAGE_CLOSE_CONNECTION = TFMessage.newInstance(OKAY, true);
    private static final TFMessage OKAYOKAY_MESSAGE_CLOSE_CONNECTION = TFMessage.newInstance(OKAYOKAY, true);

    /**
     * Sent, with the connection kept open, by the transport policies whenever the selected device
     * is not online, so offline devices get this text as well as unauthorized ones.
     */
    private static final byte[] FAIL_UNAUTHORIZED_OR_OFFLINE = ("FAIL00a2device unauthorized.\n" +
            "This adbd's $ADB_VENDOR_KEYS is not set; try 'adb kill-server' if that seems wrong.\n" +
            "Otherwise check for a confirmation dialog on your device.").getBytes();

    /**
     * Predicate and policy pairs that parse scans in order. It is sized to the enum, though
     * TRACK_DEVICES and three of the wait-for predicates are never cached; parse checks those
     * separately.
     */
    private final List<Pair<PolicyPredicate, ADB32Policy>> mCache = new ArrayList<>(PolicyPredicate.values().length);
    /**
     * Built from the path passed to the constructor; supplies the reply to host:version and the
     * string from getOfficialFullVersion.
     */
    private final ADBVersion mVersion;

    /**
     * Narrows the generic policy to this parser's types, so policies can be stored and returned
     * without casts; execute returns the replies to send, in order.
     */
    public interface ADB32Policy extends ADBPolicy<String, IADBState, TFMessage> {
        @Override
        Iterator<TFMessage> execute(String rawMessage, IADBState state);
    }

    /**
     * Replies with one message that is tied to no device serial and marks the connection to be
     * closed after it.
     */
    private Iterator<TFMessage> newMessageIteratorCloseConnection(byte[] message){
        return newMessageIterator(null, message, true);
    }

    /**
     * Same single message, but the connection stays open; the transport failures use this form.
     */
    private Iterator<TFMessage> newMessageIteratorKeepConnection(byte[] message){
        return newMessageIterator(null, message, false);
    }

    /**
     * Wraps one TFMessage in a one-element list iterator; the serial is null unless the reply
     * switches the connection to a specific device.
     */
    private Iterator<TFMessage> newMessageIterator(String serial, byte[] message, boolean closeConnection) {
        List<TFMessage> list = new ArrayList<>();
        list.add(TFMessage.newInstance(serial, message, closeConnection));

        return list.iterator();
    }

    public String getOfficialFullVersion() {
        return mVersion.getFullVersion();
    }

    /**
     * Builds a FAIL reply naming the requested serial, with the hex length of the text placed
     * between status and text; for serial "abc" the text is "device 'abc' not found".
     */
    private static byte[] failedDeviceNotFoundMessage(String serialNumber) {
        String deviceMessage = String.format("device '%s' not found", serialNumber);

        String msg = "FAIL" + getHexLen(deviceMessage) + deviceMessage;

        return msg.getBytes();
    }

    /**
     * Returns the serial between the target prefix and the command. For
     * "001ehost-serial:abc:5555:get-state" with command "get-state", the split on ":get-state"
     * leaves "001ehost-serial:abc:5555", and the text after its first colon is "abc:5555", so a
     * serial that holds colons survives. If the command is absent, the whole message after its
     * first colon is returned.
     */
    private static String extractIdentifierFromRequest(String rawMessage, String commandName) {
        String[] arr = rawMessage.split(":" + commandName);
        String left = arr[0];
        int i = left.indexOf(":");
        return left.substring(i + 1);
    }

    /**
     * Maps a device to the state word listed by devices: online is checked before unauthorized,
     * and anything else is reported as offline.
     */
    private static String getDeviceStatusName(ARDevice device) {
        if (device.isOnline()) {
            return "device";
        } else if (device.isUnauthorized()) {
            return "unauthorized";
        } else {
            return "offline";
        }
    }

    /**
     * Builds one line per device: serial, separator, state. The short form separates with a tab.
     * The long form uses seven spaces and adds product, model and device qualifiers, but only for
     * online devices. With no devices the result is empty, which the callers frame as a zero
     * length.
     */
    private static String formatDevices(Iterable<ARDevice> devices, boolean includeQualifiers) {
        String bigSpace = includeQualifiers ? "       " : "\t";

        StringBuilder b = new StringBuilder();
        for (ARDevice d: devices) {
            String data = getDeviceStatusName(d);
            if (d.isOnline() && includeQualifiers) {
                data += " " + d.getProductQualifier();
                data += " " + d.getModelQualifier();
                data += " " + d.getDeviceQualifier();
            }

            b.append(d.getSerialNumber()).append(bigSpace).append(data).append('\n');
        }

        return b.toString();
    }

    /**
     * Delegates to ADBVersion, so every payload here is framed by the same length routine.
     */
    private static String getHexLen(String str) {
        return ADBVersion.getHexLen(str);
    }

    /**
     * Builds the dispatch table. One instance of each transport-to-serial policy is shared with
     * the device and any policies of the same ADB40 or ADB41 set, so all of them build the
     * transport reply with the same splitter. One emulator policy serves both sets.
     */
    public ADB32ProtocolParser(String adbPath) {
        mVersion = new ADBVersion(adbPath);

        TransportToSerialPolicyAdb40 transportToSerialPolicyAdb40 = new TransportToSerialPolicyAdb40();
        TransportToSerialPolicyAdb41 transportToSerialPolicyAdb41 = new TransportToSerialPolicyAdb41();
        TransportToEmulatorPolicy transportToEmulatorPolicy = new TransportToEmulatorPolicy();

        cache(PolicyPredicate.VERSION, new VersionPolicy());
        cache(PolicyPredicate.DEVICES, new DevicesPolicy());
        cache(PolicyPredicate.DEVICES_L, new DevicesLPolicy());
        cache(PolicyPredicate.KILL_SERVER, new KillServerPolicy());
        cache(PolicyPredicate.EMULATOR_LAUNCHED, new EmulatorLaunchedPolicy());
        cache(PolicyPredicate.TRANSPORT_TO_DEVICE_ADB41, new TransportToDevicePolicy(transportToSerialPolicyAdb41));
        cache(PolicyPredicate.TRANSPORT_TO_EMULATOR_ADB41, transportToEmulatorPolicy);
        cache(PolicyPredicate.TRANSPORT_TO_SERIAL_ADB41, transportToSerialPolicyAdb41);
        cache(PolicyPredicate.TRANSPORT_TO_ANY_ADB41, new TransportToAnyPolicy(transportToSerialPolicyAdb41));
        cache(PolicyPredicate.TRANSPORT_TO_DEVICE_ADB40, new TransportToDevicePolicy(transportToSerialPolicyAdb40));
        cache(PolicyPredicate.TRANSPORT_TO_EMULATOR_ADB40, transportToEmulatorPolicy);
        cache(PolicyPredicate.TRANSPORT_TO_SERIAL_ADB40, transportToSerialPolicyAdb40);
        cache(PolicyPredicate.TRANSPORT_TO_ANY_ADB40, new TransportToAnyPolicy(transportToSerialPolicyAdb40));
        cache(PolicyPredicate.REQUEST_FORWARD_LIST, new ForwardListPolicy());
        cache(PolicyPredicate.REQUEST_FORWARD_REMOVE, new ForwardRemovePolicy());
        cache(PolicyPredicate.REQUEST_FORWARD_REMOVE_ALL, new ForwardRemoveAllPolicy());
        // The plain forward predicate gets the policy that replaces an existing forwarder, and the
        // norebind predicate gets the one that refuses. A norebind request also matches the plain
        // forward pattern, so the sort below decides which policy handles it.
        cache(PolicyPredicate.REQUEST_FORWARD_ADD, new ForwardAddRequestCommandWithRebind());
        cache(PolicyPredicate.REQUEST_FORWARD_REBIND_ADD, new ForwardAddRequestCommandNoRebind());
        cache(PolicyPredicate.REQUEST_GET_SERIALNO, new GetSerialnoPolicy());
        cache(PolicyPredicate.REQUEST_GET_STATE, new GetStatePolicy());
        cache(PolicyPredicate.REQUEST_GET_DEVPATH, new GetDevPathPolicy());
        cache(PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR, new WaitForDeviceToEmulatorPolicy());
        cache(PolicyPredicate.REQUEST_CHECK_FEATURE, new CheckFeaturePolicy());
        cache(PolicyPredicate.FEATURES, new FeaturesPolicy());
        cache(PolicyPredicate.CONNECT, new ConnectPolicy());
        cache(PolicyPredicate.DISCONNECT, new DisconnectPolicy());

        // Sorting by ordinal makes parse prefer the predicate declared first in PolicyPredicate,
        // not the one cached first. REQUEST_FORWARD_REBIND_ADD is declared before
        // REQUEST_FORWARD_ADD, so a norebind request reaches the refusing policy.
        mCache.sort(Comparator.comparingInt(p -> p.getKey().ordinal()));
    }

    /**
     * Instance initializers run before the constructor body whatever their position, so this reply
     * for unmatched requests is set before parse can be called.
     */
    private final ADB32Policy mDefaultPolicy = new DefaultPolicy();

    /**
     * Only appends; the order is fixed by the sort at the end of the constructor.
     */
    private void cache(PolicyPredicate predicate, ADB32Policy processor) {
        mCache.add(Pair.of(predicate, processor));
    }

    /**
     * Target prefixes of a request, checked right after the hex length; they decide which route of
     * a RequestCommand handles the request.
     */
    private enum RequestPolicyDefinition {
        TO_DEVICE("host-usb:"),
        TO_EMULATOR("host-local:"),
        TO_SERIAL("host-serial:"),
        TO_ANY("host:");

        private final String mDefinition;

        RequestPolicyDefinition(String d) {
            mDefinition = d;
        }

        /**
         * Tests the prefix at offset HEX_PREFIX_SIZE, skipping the length digits without checking
         * them; "host:" does not match "host-usb:" requests because the fifth character differs.
         */
        boolean isMe(String candidate) {
            return candidate != null && candidate.startsWith(mDefinition, HEX_PREFIX_SIZE);
        }
    }

    /**
     * Request patterns per command. matches() anchors each regex to the whole message, so
     * "host:devices" does not match "host:devices-l". A request can still match several constants;
     * for example, a norebind forward matches both forward constants.
     */
    private enum PolicyPredicate {
        VERSION("host:version"),
        DEVICES("host:devices"),
        DEVICES_L("host:devices-l"),
        /**
         * Not cached; parse checks it only when no cached predicate matches.
         */
        TRACK_DEVICES("host:track-devices"),
        KILL_SERVER("host:kill"),
        EMULATOR_LAUNCHED("host:emulator:.*"),
        TRANSPORT_TO_ANY_ADB41("host:tport:any"),
        TRANSPORT_TO_DEVICE_ADB41("host:tport:usb"),
        TRANSPORT_TO_EMULATOR_ADB41("host:tport:local"),
        TRANSPORT_TO_SERIAL_ADB41("host:tport:serial:.*"),
        TRANSPORT_TO_ANY_ADB40("host:transport-any"),
        TRANSPORT_TO_DEVICE_ADB40("host:transport-usb"),
        TRANSPORT_TO_EMULATOR_ADB40("host:transport-local"),
        TRANSPORT_TO_SERIAL_ADB40("host:transport:.*"),
        REQUEST_FORWARD_LIST(
                "host:list-forward",
                "host-usb:list-forward",
                "host-local:list-forward",
                "host-serial:.*:list-forward"),
        REQUEST_FORWARD_REMOVE(
                "host:killforward:.*",
                "host-usb:killforward:.*",
                "host-local:killforward:.*",
                "host-serial:.*:killforward:.*"),
        REQUEST_FORWARD_REMOVE_ALL(
                "host:killforward-all",
                "host-usb:killforward-all",
                "host-local:killforward-all",
                "host-serial:.*:killforward-all"),
        REQUEST_FORWARD_REBIND_ADD(
                "host:forward:norebind:.*",
                "host-usb:forward:norebind:.*",
                "host-local:forward:norebind:.*",
                "host-serial:.*:forward:norebind:.*"),
        REQUEST_FORWARD_ADD(
                "host:forward:.*",
                "host-usb:forward:.*",
                "host-local:forward.*",
                "host-serial:.*:forward:.*"),
        REQUEST_GET_SERIALNO(
                "host:get-serialno",
                "host-usb:get-serialno",
                "host-local:get-serialno",
                "host-serial:.*:get-serialno"),
        REQUEST_GET_STATE(
                "host:get-state",
                "host-usb:get-state",
                "host-local:get-state",
                "host-serial:.*:get-state"),
        REQUEST_GET_DEVPATH(
                "host:get-devpath",
                "host-usb:get-devpath",
                "host-local:get-devpath",
                "host-serial:.*:get-devpath"),
        /**
         * The wait-for predicates for any target, usb and serial are not cached and are checked by
         * parse only after the table fails to match.
         */
        REQUEST_WAIT_FOR_DEVICE_TO_ANY(
                "host:wait-for-any",
                "host:wait-for-any-device"),
        REQUEST_WAIT_FOR_DEVICE_TO_DEVICE(
                "host-usb:wait-for-usb",
                "host-usb:wait-for-usb-device"),
        REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR(
                "host-local:wait-for-local",
                "host-local:wait-for-local-device"),
        REQUEST_WAIT_FOR_DEVICE_TO_SERIAL(
                "host-serial:.*:wait-for-any",
                "host-serial:.*:wait-for-any-device"),
        REQUEST_CHECK_FEATURE(
                "host:check-feature:.*",
                "host-usb:check-feature:.*",
                "host-local:check-feature:.*",
                "host-serial:.*:check-feature:.*"),
        FEATURES(
                "host:features:.*",
                "host:features",
                "host-usb:features:.*",
                "host-usb:features",
                "host-local:features:.*",
                "host-local:features",
                "host-serial:.*:features:.*",
                "host-serial:.*:features"),
        CONNECT("host:connect:.*"),
        DISCONNECT("host:disconnect:.*"),
        ;

        private final Collection<Pattern> mPatterns = new ArrayList<>();

        /**
         * Prepends "(\p{XDigit}){4}" to each regex, so "host:version" compiles to a pattern that
         * matches "000chost:version".
         */
        PolicyPredicate(String... regexList) {
            for (String re: regexList) {
                String fullRegEx = "(\\p{XDigit}){" + HEX_PREFIX_SIZE + "}";
                fullRegEx += re;
                mPatterns.add(Pattern.compile(fullRegEx));
            }
        }

        boolean isMe(String candidate) {
            if (candidate == null) {
                return false;
            }

            // A constant with no patterns would match any non-null request; each constant declared
            // here passes at least one.
            if (mPatterns.isEmpty()) {
                return true;
            }

            for (Pattern p: mPatterns) {
                if (p.matcher(candidate).matches()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Replies with the version text prepared by ADBVersion and closes.
     */
    private class VersionPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(mVersion.getOfficialHexVersionReply());
        }
    }

    /**
     * Lists devices in the short form, framed as OKAY plus hex length, in one reply that closes
     * the connection.
     */
    private class DevicesPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            String s = formatDevices(state.getDevices(), false);
            String res = "OKAY"+getHexLen(s)+s;

            return newMessageIteratorCloseConnection(res.getBytes());
        }
    }

    /**
     * Long-form device list, with qualifiers for online devices, framed and closed like the short
     * one.
     */
    private class DevicesLPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            String s = formatDevices(state.getDevices(), true);
            String res = "OKAY"+getHexLen(s)+s;

            return newMessageIteratorCloseConnection(res.getBytes());
        }
    }

    /**
     * Sends the current short list once, framed like devices, but keeps the connection open; this
     * policy queues no later updates.
     */
    private class TrackDevicesPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            String s = formatDevices(state.getDevices(), false);
            String res = "OKAY"+getHexLen(s)+s;

            return newMessageIterator(null, res.getBytes(), false);
        }
    }

    /**
     * Drops every forwarder held in the state before acknowledging, so list-forward returns an
     * empty payload until new forwarders are added.
     */
    private class KillServerPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            state.removeAllDoubleForwarders();
            return newMessageIteratorCloseConnection(OKAY);
        }
    }

    /**
     * Replies with the unknown host service failure to every host:emulator: request.
     */
    private class EmulatorLaunchedPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL0014UNKNOWN_HOST_SERVICE);
        }
    }

    /**
     * Selects the only device. None gives the "(null)" not-found failure, one offline device gives
     * the unauthorized text, and several give the more-than-one failure; every failure keeps the
     * connection open. With exactly one online device, the reply is the framed transport text
     * built by the shared serial policy, and the message carries that serial.
     */
    private class TransportToDevicePolicy implements ADB32Policy {
        private final TransportToSerialPolicyBase mTransportToSerialPolicy;

        private TransportToDevicePolicy(TransportToSerialPolicyBase transportToSerialPolicy) {
            mTransportToSerialPolicy = transportToSerialPolicy;
        }

        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            int count = state.getDevicesCount();
            if (count == 0) {
                return newMessageIteratorKeepConnection(FAIL_DEVICE_NOT_FOUND);
            } else if (count == 1) {
                ARDevice d = state.getOneDevice();
                if (!d.isOnline()) {
                    return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                }

                String serial = d.getSerialNumber();
                String msg = mTransportToSerialPolicy.composeTransportToSerialMsg(serial);

                return newMessageIterator(serial, msg.getBytes(), false);
            } else {
                return newMessageIteratorKeepConnection(FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
            }
        }
    }

    /**
     * Fails with FAIL0000 on every call and keeps the connection open.
     */
    private class TransportToEmulatorPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorKeepConnection(FAIL0000);
        }
    }

    /**
     * Shared by both serial transport forms. The subclass supplies only the splitter, which is
     * used both to read the serial out of the request and to write the forwarded transport text.
     */
    private abstract class TransportToSerialPolicyBase implements ADB32Policy  {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            String deviceIdentifier = extractDeviceIdentifier(rawMessage);
            ARDevice d = state.getDevice(deviceIdentifier);

            // An unknown identifier gets a not-found failure naming it, and an offline device gets
            // the unauthorized text; both keep the connection open.
            if (d == null) {
                return newMessageIteratorKeepConnection(failedDeviceNotFoundMessage(deviceIdentifier));
            }

            if (!d.isOnline()) {
                return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
            }

            // The text and the message use the device's own serial, not the raw identifier from
            // the request.
            String msg = composeTransportToSerialMsg(d.getSerialNumber());

            return newMessageIterator(d.getSerialNumber(), msg.getBytes(), false);
        }

        /**
         * With splitter ":transport:" and serial "abc" the text is "host:transport:abc", preceded
         * by its hex length.
         */
        String composeTransportToSerialMsg(String serial) {
            String msg = "host"+ getSplitter()+ serial;
            return getHexLen(msg) + msg;
        }

        /**
         * Takes the part after the first splitter: "0012host:transport:abc" gives "abc". Any text
         * after a second occurrence of the splitter is dropped.
         */
        private String extractDeviceIdentifier(String rawMessage) {
            String[] arr = rawMessage.split(getSplitter());
            return arr[1];
        }

        protected abstract String getSplitter();
    }

    /**
     * Splitter for the "host:transport:" request form.
     */
    private final class TransportToSerialPolicyAdb40 extends TransportToSerialPolicyBase {
        @Override
        protected String getSplitter() {
            return ":transport:";
        }
    }

    /**
     * Splitter for the "host:tport:serial:" request form.
     */
    private final class TransportToSerialPolicyAdb41 extends TransportToSerialPolicyBase {
        @Override
        protected String getSplitter() {
            return ":tport:serial:";
        }
    }

    /**
     * Uses the same device counts and replies as TransportToDevicePolicy, with the serial text
     * built by the shared policy of its set.
     */
    private class TransportToAnyPolicy implements ADB32Policy {
        private final TransportToSerialPolicyBase mTransportToSerialPolicy;

        private TransportToAnyPolicy(TransportToSerialPolicyBase transportToSerialPolicy) {
            mTransportToSerialPolicy = transportToSerialPolicy;
        }

        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            int count = state.getDevicesCount();
            if (count == 0) {
                return newMessageIteratorKeepConnection(FAIL_DEVICE_NOT_FOUND);
            } else if (count == 1) {
                ARDevice d = state.getOneDevice();
                if (!d.isOnline()) {
                    return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                }

                String serial = d.getSerialNumber();
                String retMsg = mTransportToSerialPolicy.composeTransportToSerialMsg(serial);

                return newMessageIterator(serial, retMsg.getBytes(), false);
            } else {
                return newMessageIteratorKeepConnection(FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
            }
        }
    }

    /**
     * Lists every forwarder in the state as lines of the form "serial type:value type:value",
     * whichever target prefix the request used.
     */
    private class ForwardListPolicy extends RequestCommand {
        Iterator<TFMessage> formatAnswer(Iterable<DoubleForwarder> forwarders) {
            StringBuilder b = new StringBuilder();
            for (DoubleForwarder df: forwarders) {
                String fLocal = formatEndPoint(df.getLocalEndPoint());
                String fRemote = formatEndPoint(df.getRemoteEndPoint());

                b.append(String.format("%s %s %s\n", df.getDeviceSerial(), fLocal, fRemote));
            }

            // A forwarder for serial abc from tcp:6100 to tcp:7100 gives the line "abc tcp:6100
            // tcp:7100\n"; the framed reply closes the connection.
            String msg = b.toString();
            String ret = "OKAY" + getHexLen(msg) + msg;
            return newMessageIteratorCloseConnection(ret.getBytes());
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        private String formatEndPoint(DoubleForwarder.EndPoint ep) {
            return ep.getType() + ":" + ep.getValue();
        }
    }

    /**
     * Clears all forwarders in the state whatever the target, even when a host-serial request
     * names one device, and replies OKAYOKAY.
     */
    private class ForwardRemoveAllPolicy extends RequestCommand {

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        private Iterator<TFMessage> removeAll(IADBState state) {
            state.removeAllDoubleForwarders();
            return newMessageIteratorCloseConnection(OKAYOKAY);
        }
    }

    /**
     * Shared parsing and device selection for forward requests; subclasses only decide what
     * happens when the local endpoint is already forwarded.
     */
    private abstract class ForwardAddRequestCommand extends RequestCommand {
        /**
         * Reads "type:value" endpoints after "forward:", skipping "norebind:", and splits them on
         * ";". "host:forward:norebind:tcp:6100;tcp:7100" gives local tcp/6100 at index 0 and
         * remote tcp/7100 at index 1. Only the first two colon-separated parts are kept, so a
         * value that holds a colon is cut there.
         */
        private DoubleForwarder.EndPoint extractTarget(String rawMessage, int index) {
            String[] arr = rawMessage.split("forward:");
            rawMessage = arr[1];

            // the norebind flag precedes the endpoints
            if (rawMessage.startsWith("norebind:")) {
                rawMessage = rawMessage.substring("norebind:".length());
            }

            arr = rawMessage.split(";");
            String strEP = arr[index];

            String[] parts = strEP.split(":");

            return new DoubleForwarder.EndPoint(parts[0], parts[1]);
        }

        DoubleForwarder.EndPoint extractLocalEndPoint(String rawMessage) {
            return extractTarget(rawMessage, 0);
        }

        DoubleForwarder.EndPoint extractRemoteEndPoint(String rawMessage) {
            return extractTarget(rawMessage, 1);
        }

        /**
         * Any exception from the state while adding becomes the internal error reply, so a failed
         * add still answers and closes.
         */
        Iterator<TFMessage> addInState(
                IADBState state,
                ARDevice device,
                DoubleForwarder.EndPoint local,
                DoubleForwarder.EndPoint remote) {
            try {
                state.addDoubleForwarder(device, local, remote);
                return newMessageIteratorCloseConnection(OKAYOKAY);
            } catch(Exception e) {
                return newMessageIteratorCloseConnection(FAIL_FORWARD);
            }
        }

        protected abstract Iterator<TFMessage> finishToAddDoubleForwarder(
            ARDevice device,
            IADBState state,
            DoubleForwarder foundDF,
            DoubleForwarder.EndPoint localEP,
            DoubleForwarder.EndPoint remoteEP);

        /**
         * Forwarders are found by local endpoint. A new one is added directly, and an existing one
         * is handed to the subclass, which keeps, replaces or refuses it.
         */
        private Iterator<TFMessage> addDoubleForwarder(
            String rawMessage,
            IADBState state,
            ARDevice device) {
            DoubleForwarder.EndPoint localEP = extractLocalEndPoint(rawMessage);
            DoubleForwarder.EndPoint remoteEP = extractRemoteEndPoint(rawMessage);
            DoubleForwarder foundDF = state.findDoubleForwarder(localEP);

            if (foundDF == null) {
                return addInState(state, device, localEP, remoteEP);
            }

            return finishToAddDoubleForwarder(device, state, foundDF, localEP, remoteEP);
        }

        /**
         * Looks up the serial named in the request; an unknown one gets the fixed "(null)"
         * not-found text, not a text naming the serial.
         */
        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            String identifier = extractIdentifierFromRequest(rawMessage, "forward");
            ARDevice d = state.getDevice(identifier);

            if (d == null) {
                return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
            }

            return addDoubleForwarder(rawMessage, state, d);
        }

        /**
         * Forwarding over the local transport is refused with no devices found.
         */
        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL_NO_DEVICES_FOUND);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        /**
         * Needs exactly one device, which the forwarder is bound to. Unlike the transport
         * policies, this path does not check that the device is online.
         */
        private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
            int count = state.getDevicesCount();
            if (count == 0) {
                return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
            } else if (count == 1) {
                return addDoubleForwarder(rawMessage, state, state.getOneDevice());
            } else {
                return newMessageIteratorCloseConnection(FAIL_MORE_THAN_ONE_DEVICE);
            }
        }
    }

    /**
     * Handles the plain forward predicate. An existing forwarder with the same device and remote
     * endpoint is kept and acknowledged; otherwise it is removed and a new one is added, whichever
     * device it belonged to.
     */
    private final class ForwardAddRequestCommandWithRebind extends ForwardAddRequestCommand {
        @Override
        protected Iterator<TFMessage> finishToAddDoubleForwarder(
            ARDevice device,
            IADBState state,
            DoubleForwarder foundDF,
            DoubleForwarder.EndPoint localEP,
            DoubleForwarder.EndPoint remoteEP
        ) {
            if (foundDF.same(device.getSerialNumber(), remoteEP)) {
                return newMessageIteratorCloseConnection(OKAYOKAY);
            }

            // If addInState then fails, the old forwarder stays removed and the reply is the
            // internal error.
            state.removeDoubleForwarder(foundDF);
            return addInState(state, device, localEP, remoteEP);
        }
    }

    /**
     * Handles the norebind predicate: any existing forwarder on the local endpoint, for any
     * device, makes the request fail.
     */
    private final class ForwardAddRequestCommandNoRebind extends ForwardAddRequestCommand {
        @Override
        protected Iterator<TFMessage> finishToAddDoubleForwarder(
            ARDevice device,
            IADBState state,
            DoubleForwarder foundDF,
            DoubleForwarder.EndPoint localEP,
            DoubleForwarder.EndPoint remoteEP
        ) {
            return newMessageIteratorCloseConnection(FAIL_FORWARD_REBIND);
        }
    }

    /**
     * Removes the forwarder on the given local endpoint only when it belongs to the selected
     * device; a missing forwarder, or one owned by another device, gives listener not found.
     */
    private class ForwardRemovePolicy extends RequestCommand  {
        /**
         * "host:killforward:tcp:6100" gives type tcp and value 6100; only the first two
         * colon-separated parts are read.
         */
        private DoubleForwarder.EndPoint extractLocal(String rawMessage) {
            String[] arr = rawMessage.split("killforward:");
            String strLocal = arr[1];
            String[] arrLocal = strLocal.split(":");

            return new DoubleForwarder.EndPoint(arrLocal[0], arrLocal[1]);
        }

        private Iterator<TFMessage> removeDoubleForwarder(String rawMessage, IADBState state, ARDevice device) {
            DoubleForwarder.EndPoint local = extractLocal(rawMessage);

            DoubleForwarder found = state.findDoubleForwarder(local);
            if (found == null || !device.sameSerial(found.getDeviceSerial())) {
                return newMessageIteratorCloseConnection(FAIL_LISTENER_NOT_FOUND);
            }

            state.removeDoubleForwarder(found);
            return newMessageIteratorCloseConnection(OKAYOKAY);
        }

        /**
         * Exactly one device is required, as for adding a forwarder.
         */
        private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
            int count = state.getDevicesCount();
            if (count == 0) {
                return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
            } else if (count == 1) {
                return removeDoubleForwarder(rawMessage, state, state.getOneDevice());
            } else {
                return newMessageIteratorCloseConnection(FAIL_MORE_THAN_ONE_DEVICE);
            }
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            String identifier = extractIdentifierFromRequest(rawMessage, "killforward");
            ARDevice d = state.getDevice(identifier);

            if (d == null) {
                return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
            }

            return removeDoubleForwarder(rawMessage, state, d);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL_NO_DEVICES_FOUND);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }
    }

    /**
     * Answers with the serial, framed as OKAY plus hex length, when a device is chosen; otherwise
     * it sends the fixed OKAY0007unknown reply, which still starts with OKAY.
     */
    private class GetSerialnoPolicy extends RequestCommand {
        private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
            int count = state.getDevicesCount();
            // With one device, its serial is sent only when it is online; zero or several devices
            // give unknown.
            if (count == 1) {
                ARDevice d = state.getOneDevice();
                if (d.isOnline()) {
                    String serial = d.getSerialNumber();
                    String msg = "OKAY" + getHexLen(serial) + serial;

                    return newMessageIteratorCloseConnection(msg.getBytes());
                }

                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            } else {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }

        /**
         * A named device that exists gets its serial back even when it is not online.
         */
        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            String identifier = extractIdentifierFromRequest(rawMessage, "get-serialno");
            ARDevice d = state.getDevice(identifier);

            if (d == null) {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            String msg = "OKAY" + getHexLen(d.getSerialNumber()) + d.getSerialNumber();
            return newMessageIteratorCloseConnection(msg.getBytes());
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }
    }

    /**
     * Reports "device" for one online device and unknown in every other case, including zero or
     * several devices.
     */
    private class GetStatePolicy extends RequestCommand {
        private Iterator<TFMessage> doCommand(String rawMessage, IADBState state) {
            int count = state.getDevicesCount();
            if (count != 1) {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            ARDevice d = state.getOneDevice();
            byte[] msg = d.isOnline() ? OKAY_STATE_DEVICE_ONLINE : OKAY0007UNKNOWN;

            return newMessageIteratorCloseConnection(msg);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            String identifier = extractIdentifierFromRequest(rawMessage, "get-state");
            ARDevice d = state.getDevice(identifier);

            if (d == null) {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            byte[] msg = d.isOnline() ? OKAY_STATE_DEVICE_ONLINE : OKAY0007UNKNOWN;
            return newMessageIteratorCloseConnection(msg);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }
    }

    /**
     * Implements the target tests declared by ADBRequestPolicy with the RequestPolicyDefinition
     * prefixes, each checked right after the length digits.
     */
    private abstract class RequestCommand extends ADBProtocolParser<String, IADBState, TFMessage>.ADBRequestPolicy implements ADB32Policy {
        @Override
        protected boolean isToDevice(String rawMessage) {
            return RequestPolicyDefinition.TO_DEVICE.isMe(rawMessage);
        }

        @Override
        protected boolean isToEmulator(String rawMessage) {
            return RequestPolicyDefinition.TO_EMULATOR.isMe(rawMessage);
        }

        @Override
        protected boolean isToSerial(String rawMessage) {
            return RequestPolicyDefinition.TO_SERIAL.isMe(rawMessage);
        }

        @Override
        protected boolean isToAny(String rawMessage) {
            return RequestPolicyDefinition.TO_ANY.isMe(rawMessage);
        }
    }

    /**
     * Reply for any request that no predicate matches: FAIL0000, then close.
     */
    private class DefaultPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL0000);
        }
    }

    /**
     * Reply stream of a wait-for request. With no online device, one OKAY is queued at once and
     * the closing OKAY follows once the state reports one. With a device already online, a single
     * OKAYOKAY ends the stream.
     */
    private class WaitForDeviceIterator extends TBlockingMessageIterator implements ADBStateChange {
        private final IADBState mState;
        /**
         * True while no online device has been seen; it is set in the constructor and afterwards
         * changed only under the iterator's lock.
         */
        private volatile boolean wait;

        WaitForDeviceIterator(IADBState state) {
            mState = state;
            // Any online device counts, so waits to usb and to any target end on the same
            // condition.
            wait = (mState.getOnlineDevicesCount() == 0);

            if (wait) {
                put(OKAY_MESSAGE_KEEP_CONNECTION);
                // The first reply is queued before the listener is registered, so it always comes
                // before the closing OKAY. A device that came online before the registration is
                // checked for once more.
                state.addListener(this);
                onStateChange();
            } else {
                put(OKAYOKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }

        @Override
        public synchronized void onStateChange() {
            if (wait && mState.getOnlineDevicesCount() > 0) {
                // The listener is removed on the first state change that finds a device online, so
                // the closing OKAY is queued only once, before the wait ends.
                mState.removeListener(this);
                put(OKAY_MESSAGE_CLOSE_CONNECTION);
                wait = false;
            }
        }

        @Override
        public synchronized boolean hasNext() {
            // While waiting, hasNext stays true even with an empty queue, so the consumer keeps
            // reading until the closing message arrives. It holds the lock of onStateChange, so
            // the wait never ends between its two checks.
            return wait || !isEmpty();
        }
    }

    /**
     * Several devices make the wait fail at once with OKAY followed by the more than one
     * device/emulator failure; otherwise a new iterator waits.
     */
    private class WaitForDeviceToAnyPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            if (state.getDevicesCount() > 1) {
                return newMessageIteratorCloseConnection(OKAYFAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
            }

            return new WaitForDeviceIterator(state);
        }
    }

    /**
     * Answers OKAYOKAY at once without reading the state.
     */
    private class WaitForDeviceToEmulatorPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAYOKAY);
        }
    }

    /**
     * Same as the wait to any target, but with the more than one device text.
     */
    private class WaitForDeviceToDevicePolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            if (state.getDevicesCount() > 1) {
                return newMessageIteratorCloseConnection(OKAYFAIL_MORE_THAN_ONE_DEVICE);
            }

            return new WaitForDeviceIterator(state);
        }
    }

    /**
     * Works like WaitForDeviceIterator, but ends only when the named identifier is reported
     * online, not any device.
     */
    private class WaitForSerialIterator extends TBlockingMessageIterator implements ADBStateChange {
        private final IADBState mState;
        private final String mTargetIdentifier;
        private volatile boolean wait;

        WaitForSerialIterator(IADBState state, String identifier) {
            mState = state;
            mTargetIdentifier = identifier;
            // Same order as WaitForDeviceIterator: queue the first OKAY, register, then check once
            // more so that a device which came online in between is not missed.
            wait = !mState.isDeviceOnline(mTargetIdentifier);

            if (wait) {
                put(OKAY_MESSAGE_KEEP_CONNECTION);
                state.addListener(this);
                onStateChange();
            } else {
                put(OKAYOKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }

        @Override
        public synchronized void onStateChange() {
            if (wait && mState.isDeviceOnline(mTargetIdentifier)) {
                mState.removeListener(this);
                put(OKAY_MESSAGE_CLOSE_CONNECTION);
                wait = false;
            }
        }

        /**
         * Shares the lock with onStateChange, so the wait cannot end between its two checks.
         */
        @Override
        public synchronized boolean hasNext() {
            return wait || !isEmpty();
        }
    }

    /**
     * Takes the identifier before ":wait-for-any", which also covers the "-device" form because
     * the split point is the same. No device-count check is made here, unlike the other waits.
     */
    private class WaitForDeviceToSerialPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            String identifier = extractIdentifierFromRequest(rawMessage, "wait-for-any");

            return new WaitForSerialIterator(state, identifier);
        }
    }

    /**
     * Answers OKAY with a zero length for every feature check, without reading the feature name.
     */
    private class CheckFeaturePolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0000);
        }
    }

    /**
     * The device path is reported as unknown on every call.
     */
    private class GetDevPathPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }
    }

    /**
     * Empty feature list: OKAY with a zero length.
     */
    private class FeaturesPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0000);
        }
    }

    /**
     * Connect requests are refused with FAIL0000, and the connection closes.
     */
    private class ConnectPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL0000);
        }
    }

    /**
     * Disconnect requests are refused with FAIL0000, and the connection closes.
     */
    private class DisconnectPolicy implements ADB32Policy {
        @Override
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL0000);
        }
    }

    /**
     * Returns the first matching policy from the sorted table and logs when more than one matched;
     * the cached instances are shared across requests. Only when none match are the uncached
     * predicates tried, each giving a new policy. Anything else, including a null message, gets
     * the default FAIL0000 policy.
     */
    @Override
    public ADB32Policy parse(String rawMessage) {
        // Every entry is tested, even after a hit, so that the ambiguity count below is complete;
        // toArray yields Object[], hence the cast.
        Object[] matches = mCache
                .stream()
                .filter(cd -> cd.getKey().isMe(rawMessage))
                .map(Pair::getValue)
                .toArray();

        if (ArrayUtils.isNotEmpty(matches)) {
            if (matches.length > 1) {
                mLog.error(
                        "Ambiguity in parsing message: " + rawMessage +
                                " ; found " + matches.length +
                                " matching predicates. The first match is selected");
            }

            return (ADB32Policy) matches[0];
        } else if (PolicyPredicate.TRACK_DEVICES.isMe(rawMessage)) {
            return new TrackDevicesPolicy();
        } else if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_ANY.isMe(rawMessage)) {
            return new WaitForDeviceToAnyPolicy();
        } else if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_SERIAL.isMe(rawMessage)) {
            return new WaitForDeviceToSerialPolicy();
        } else if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_DEVICE.isMe(rawMessage)) {
            return new WaitForDeviceToDevicePolicy();
        } else {
            return mDefaultPolicy;
        }
    }
}
