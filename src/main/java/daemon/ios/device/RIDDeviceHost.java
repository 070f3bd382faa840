/*
 * Tracks the devices seen on one host, keyed by virtual ID, with every map access synchronized on
 * the host object. Attaching builds a device and marks older entries with the same UDID
 * disconnected; detaching looks up by real ID and only clears the flag, so entries stay in the
 * map.
 */
package daemon.ios.device;

import com.dd.plist.NSDictionary;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RIDDeviceHost {
	private static final Logger log = LoggerFactory.getLogger(RIDDeviceHost.class);
	private final URI uri;
	private final Map<Integer, RIDDevice> virtualIdToDevice = new HashMap<>();

	RIDDeviceHost(URI uri) {
		this.uri = uri;
	}

	synchronized RIDDevice deviceByRealID(int realID) {
		// Scans all entries, connected or not, and returns the first with a matching real ID in
		// map iteration order, or null.
		return virtualIdToDevice.values().stream().filter(d -> d.getRealID() == realID).findFirst().orElse(null);
	}

	synchronized RIDDevice deviceByVirtualID(int virtualId) {
		return virtualIdToDevice.get(virtualId);
	}

	static boolean isLocalHost(URI uri) {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(uri.getHost());
		} catch (UnknownHostException e) {
			return false;
		}

		// Wildcard and loopback addresses count as local; otherwise the address is local only if a
		// network interface on this machine has it.
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;

		try {
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	public URI getURI() {
		return uri;
	}

	synchronized RIDDevice deviceAttached(NSDictionary properties, int virtualId) {
		RIDDevice newDevice = new RIDDevice(getURI(), properties, virtualId);
		virtualIdToDevice.values().forEach(dev -> {
			// Older entries for the same UDID are marked disconnected, so a reattached device
			// under a new virtual ID leaves one connected entry.
			if (dev != null && dev.getUDID().equals(newDevice.getUDID())) {
				dev.setConnected(false);
			}
		});
		newDevice.setConnected(true);
		// Replaces any existing entry with the same virtual ID.
		virtualIdToDevice.put(newDevice.getVirtualId(), newDevice);
		return newDevice;
	}

	/**
	 * Looks up by real ID, not virtual ID; an unknown ID is logged and gives null.
	 */
	synchronized RIDDevice deviceDetached(int id) {
		RIDDevice dev = deviceByRealID(id);
		if (dev != null && dev.isConnected()) {
			dev.setConnected(false);
			return dev;
		}
		log.warn("Tried to detached a disconnected device");
		return null;
	}

	synchronized Set<RIDDevice> getConnectedDevices() {
		return virtualIdToDevice.values().stream().filter(dev -> dev != null && dev.isConnected())
				.collect(Collectors.toSet());
	}
}
