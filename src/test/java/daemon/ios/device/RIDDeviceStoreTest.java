package daemon.ios.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSDictionary;

import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.net.URI;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Devices and assignments of iOS remote debugging, without a Mac: the host is a loopback address
 * where nothing listens, so no usbmuxd is reached.
 */
class RIDDeviceStoreTest {

    private static final URI HOST = URI.create("ws://127.0.0.2:1/");

    /**
     * Builds the two plist keys that RIDDevice reads.
     */
    private static NSDictionary properties(String serial, int deviceId) {
        NSDictionary properties = new NSDictionary();
        properties.put("SerialNumber", serial);
        properties.put("DeviceID", deviceId);
        return properties;
    }

    @Test
    void deviceKeepsItsRealIdAndShowsItsVirtualOne() {
        // A 24-character serial is shown as a UDID with a dash after the first 8 characters; the
        // 40-character serial below stays unchanged.
        NSDictionary properties = properties("00008030001A2D3C0E91802E", 7);
        RIDDevice device = new RIDDevice(HOST, properties, 10004);
        assertEquals("00008030-001A2D3C0E91802E", device.getUDID());
        assertEquals(7, device.getRealID());
        // The constructor overwrites DeviceID in the passed dictionary with the virtual ID 10004,
        // while the device keeps 7 as its real ID.
        assertEquals(10004, properties.get("DeviceID").toJavaObject());
        String fortyChars = "0123456789abcdef0123456789abcdef01234567";
        assertEquals(fortyChars, new RIDDevice(HOST, properties(fortyChars, 1), 10005).getUDID());
    }

    @Test
    void assignmentsDecideWhichDevicesAreVisible() {
        RIDDeviceStore store = new RIDDeviceStore(IosNettyForwarder.getInstance());
        // Registers the host for the URI and returns the ID that unAssign takes.
        int byUdid = store.assign(new RIDAssignmentByUDID("SERIAL-A", HOST));
        RIDDeviceHost host = store.getRegisteredHosts().get(HOST);
        store.deviceAttached(host, properties("SERIAL-A", 1));
        store.deviceAttached(host, properties("SERIAL-B", 2));

        // Only SERIAL-A is assigned, so SERIAL-B is attached but hidden from the list and from
        // lookups.
        assertEquals("[SERIAL-A]", store.getCurrentDeviceList().stream().map(RIDDevice::getUDID).collect(Collectors.toList()).toString());
        assertEquals(1, store.findAssignmentsForUDID("SERIAL-A").size());
        assertNull(store.findAttachedDeviceByUDID("SERIAL-B"));
        RIDDevice a = store.findAttachedDeviceByUDID("SERIAL-A");
        // The first visible device gets INITIAL_VIRTUAL_ID.
        assertEquals(RIDDeviceStore.INITIAL_VIRTUAL_ID, a.getVirtualId());
        assertEquals(a, store.findDeviceByVirtualID(a.getVirtualId()));
        // 1 is SERIAL-A's real ID.
        assertEquals(a, store.findDeviceByVirtualID(1), "ids below the virtual range are real ids of local hosts");
        // No device holds that virtual ID.
        assertNull(store.findDeviceByVirtualID(RIDDeviceStore.INITIAL_VIRTUAL_ID + 50));

        // Assigning by host makes every device of that host visible, here 2; removing it hides
        // SERIAL-B again.
        int byHost = store.assign(new RIDAssignmentByHost(HOST));
        assertEquals(2, store.getCurrentDeviceList().size());
        store.unAssign(byHost);
        assertEquals(1, store.getCurrentDeviceList().size());

        // Detaching by real ID 1 removes SERIAL-A; the unknown ID 99 is ignored without an
        // exception.
        store.deviceDetached(host, 1);
        assertTrue(store.getCurrentDeviceList().isEmpty());
        store.deviceDetached(host, 99);
        store.unAssign(byUdid);
        assertTrue(store.getRegisteredHosts().isEmpty());
    }
}
