package daemon.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import utils.Utils;

/**
 * The parser's answers from a state whose devices have no agent behind them.
 */
class ADB32ProtocolParserTest {

    /**
     * Built from the local adb path, so the version test depends on an adb installed on the
     * machine.
     */
    private final ADB32ProtocolParser parser = new ADB32ProtocolParser(Utils.getAdbPath());
    private final ADBState state = new ADBState();

    private Iterator<TFMessage> execute(String request) {
        // For example, "host:version" becomes "000chost:version".
        String raw = String.format("%04x", request.length()) + request;
        return parser.parse(raw).execute(raw, state);
    }

    private String reply(String request) {
        // Takes only the first message and requires it to be addressed to the client.
        TFMessage message = execute(request).next();
        assertNull(message.getSerial());
        return new String(message.getMessage(), StandardCharsets.UTF_8);
    }

    private void addDevice(String serial) {
        // Registers the serial as an online device, listed as "device".
        state.addDevice(serial, null, "127.0.0.1", 1, null, false);
    }

    @Test
    void versionIsTheLocalAdbs() {
        assertTrue(parser.getOfficialFullVersion().startsWith("Android Debug Bridge version 1.0."));
        // OKAY, the hex length "0004", then a four-character payload.
        assertEquals("OKAY00040029", reply("host:version"));
    }

    @Test
    void transportNeedsOneKnownOnlineDevice() {
        // 0x19 is the 25 characters of "device '(null)' not found"; with no devices, no serial
        // resolves.
        assertEquals("FAIL0019device '(null)' not found", reply("host:transport-any"));
        addDevice("U1");
        // With one device, "any" resolves to U1; the request is rewritten for the device with
        // length 0x14, the 20 characters of "host:tport:serial:U1", and the connection stays open.
        TFMessage toDevice = execute("host:tport:any").next();
        assertEquals("U1", toDevice.getSerial());
        assertFalse(toDevice.isCloseConnection());
        assertEquals("0014host:tport:serial:U1", new String(toDevice.getMessage(), StandardCharsets.UTF_8));
        // 0x11 is the 17 characters of "host:transport:U1".
        assertEquals("0011host:transport:U1", new String(execute("host:transport:U1").next().getMessage(), StandardCharsets.UTF_8));
        assertEquals("FAIL0015device 'U2' not found", reply("host:tport:serial:U2"));

        addDevice("U2");
        // Two online devices make transport-usb ambiguous.
        assertEquals("FAIL001dmore than one device/emulator", reply("host:transport-usb"));
        state.getDevice("U2").setOffline();
        // An offline device is refused with the unauthorized message.
        assertTrue(reply("host:transport:U2").startsWith("FAIL00a2device unauthorized."));
        // Only the total length is compared, so the order of the two lines does not matter.
        assertEquals("OKAY0013U1\tdevice\nU2\toffline\n".length(), reply("host:devices").length());
    }

    @Test
    void forwardsAreAddedListedAndRemovedPerDevice() {
        addDevice("U1");
        addDevice("U2");
        // The host-serial prefix scopes the forward to U1; a successful forward answers with two
        // OKAYs.
        assertEquals("OKAYOKAY", reply("host-serial:U1:forward:tcp:6100;tcp:7100"));
        // norebind refuses a local port that is already forwarded, even when another device asks
        // for it.
        assertEquals("FAIL001dcannot rebind existing socket", reply("host-serial:U2:forward:norebind:tcp:6100;tcp:7200"));
        assertEquals("OKAY0015U1 tcp:6100 tcp:7100\n", reply("host:list-forward"));

        // Without a serial, killforward fails while more than one device exists.
        assertEquals("FAIL0014more than one device", reply("host:killforward:tcp:6100"));
        // The listener belongs to U1, so a request scoped to U2 does not find it.
        assertEquals("FAIL0012listener not found", reply("host-serial:U2:killforward:tcp:6100"));
        assertEquals("OKAYOKAY", reply("host-serial:U1:killforward:tcp:6100"));
        assertEquals("OKAY0000", reply("host:list-forward"));
        assertEquals("FAIL0012listener not found", reply("host-serial:U1:killforward:tcp:6100"));

        // host-local forwards are not listed; the reply is not checked.
        reply("host-local:forward:tcp:6101;tcp:7101");
        assertEquals("OKAY0000", reply("host:list-forward"));
    }

    @Test
    void waitForDeviceAnswersOnceTheDeviceComesOnline() throws Exception {
        // No device exists yet: the first reply is OKAY and keeps the connection open, and the
        // next call to next blocks until U1 arrives.
        Iterator<TFMessage> waiting = execute("host-serial:U1:wait-for-any-device");
        TFMessage first = waiting.next();
        assertEquals("OKAY", new String(first.getMessage(), StandardCharsets.UTF_8));
        assertFalse(first.isCloseConnection());
        assertTrue(waiting.hasNext());
        // Added from another thread because waiting.next() blocks this one.
        Thread adder = new Thread(() -> addDevice("U1"));
        adder.start();
        TFMessage last = waiting.next();
        // The final message closes the connection and ends the iterator.
        assertTrue(last.isCloseConnection());
        assertFalse(waiting.hasNext());
        // With U1 already present, both statuses come back in one message.
        assertEquals("OKAYOKAY", reply("host-serial:U1:wait-for-any-device"));
    }

    @Test
    void unknownRequestsFail() {
        assertEquals("FAIL0000", reply("host:nothing"));
        // 0x14 is the 20 characters of "unknown host service", while an unmatched request gets
        // FAIL with an empty reason.
        assertEquals("FAIL0014unknown host service", reply("host:emulator:5554"));
    }
}
