/*
 * Holds one device seen on a host: a UDID derived from its serial number, the real ID read through
 * UsbmuxDevice, a separate virtual ID, and a connected flag that starts true and can be flipped
 * from other threads.
 */
package daemon.ios.device;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.experitest.iosinfra.usbmux.UsbmuxDevice;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

public class RIDDevice {
	private final URI hostURI;
	private final String UDID;
	private final int realId;
	private final int virtualId;
	private final AtomicBoolean connected = new AtomicBoolean(true);
	private final NSDictionary properties;
	private final UsbmuxDevice usbmuxDevice;

	public RIDDevice(URI hostURI, NSDictionary properties, int virtualId) {
		this.properties = properties;
		this.hostURI = hostURI;
		String serial = ((NSString) properties.get("SerialNumber")).getContent();
		// A 24-character serial gets a hyphen after its eighth character, giving 25 characters;
		// other lengths are kept unchanged.
		if (serial.length() == 24)
			serial = serial.substring(0, 8) + "-" + serial.substring(8);
		UDID = serial;
		this.usbmuxDevice = properties.toJavaObject(UsbmuxDevice.class);
		this.realId = this.usbmuxDevice.getDeviceID();
		// Runs after the real ID was read, then overwrites DeviceID in the caller's dictionary, so
		// getProperties reports the virtual ID.
		properties.put("DeviceID", new NSNumber(virtualId));
		this.virtualId = virtualId;
	}

	public String getUDID() {
		return UDID;
	}

	public URI getHostURI() {
		return hostURI;
	}

	public void setConnected(boolean connected) {
		this.connected.set(connected);
	}

	public int getVirtualId() {
		return virtualId;
	}

	public boolean isConnected() {
		return connected.get();
	}

	public int getRealID() {
		return realId;
	}

	public NSDictionary getProperties() {
		return properties;
	}
}
