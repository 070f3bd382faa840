/*
 * Keeps a registry of remote Android devices keyed by serial number, along with the double
 * forwarders that tunnel local endpoints to them. Listeners are held weakly and are notified when
 * a device is added or removed. Each ARDevice holds a reference back to this state, so its status
 * changes also reach the listeners through fireOnChange. All collections are concurrent, so
 * readers can iterate while devices and forwarders are added or removed.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ADBState implements IADBState
{

	/**
	 * Keyed by the exact serial passed to addDevice; getDevice falls back to a linear scan for any
	 * other identifier.
	 */
	private final Map<String, ARDevice> mDevices;
	private final Set<DoubleForwarder> mDoubleForwarders;
	/**
	 * Weak references let a listener be garbage collected without calling removeListener; entries
	 * whose references are cleared stay in the list and are skipped when notifying.
	 */
	private List<WeakReference<ADBStateChange>> mListeners;

	public ADBState() {
		mDevices = new ConcurrentHashMap<String, ARDevice>();
		mDoubleForwarders = new CopyOnWriteArraySet<DoubleForwarder>();
		mListeners = new CopyOnWriteArrayList<WeakReference<ADBStateChange>>();
	}

	/**
	 * An unknown serial returns null without stopping anything or notifying listeners.
	 */
	public ARDevice removeDevice(String serial) {
		ARDevice arDevice = mDevices.remove(serial);
		if (arDevice == null) {
			return null;
		}
		removeAllForwarders(arDevice);
		fireOnChange();
		return arDevice;
	}

	public DoubleForwarder find(DoubleForwarder.EndPoint ep) {
		for (DoubleForwarder df : mDoubleForwarders) {
			if (df.getLocalEndPoint().equals(ep)) { return df; }
		}
		return null;
	}

	/**
	 * Forwarders are matched by serial string, not by device instance; each match is stopped while
	 * iterating the set's snapshot, then all are removed in one call.
	 */
	public void removeAllForwarders(ARDevice device) {
		if (device == null) {
			return;
		}
		String serial = device.getSerialNumber();
		Collection<DoubleForwarder> toRemove = new HashSet<DoubleForwarder>();
		for (DoubleForwarder curDF : mDoubleForwarders) {
			if (curDF.getDeviceSerial().equals(serial)) {
				curDF.stop();
				toRemove.add(curDF);
			}
		}
		mDoubleForwarders.removeAll(toRemove);
	}

	@Override
	public Iterable<ARDevice> getDevices() {
		return mDevices.values();
	}

	@Override
	public ARDevice getOneDevice() {
		// Returns whichever device the map iterator yields first; ConcurrentHashMap gives no
		// particular order.
		return mDevices == null || mDevices.isEmpty() ? null : mDevices.values().iterator().next();
	}

	@Override
	public int getDevicesCount() {
		return this.mDevices.size();
	}

	@Override
	public Iterable<DoubleForwarder> getDoubleForwarders() {
		return mDoubleForwarders;
	}

	@Override
	public DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint ep) {
		if (ep == null) {
			return null;
		}
		for (DoubleForwarder f : mDoubleForwarders) {
			if (f.same(ep)) { return f; }
		}
		return null;
	}

	@Override
	public DoubleForwarder findDoubleForwarder(ARDevice d, DoubleForwarder.EndPoint remoteEP) {
		if (d == null || remoteEP == null) {
			return null;
		}
		for (DoubleForwarder f : mDoubleForwarders) {
			if (f.same(d.getSerialNumber(), remoteEP)) { return f; }
		}
		return null;
	}

	@Override
	public void removeDoubleForwarder(DoubleForwarder d) {
		if (d == null) {
			return;
		}
		d.stop();
		mDoubleForwarders.remove(d);
	}

	@Override
	public void removeAllDoubleForwarders() {
		for (DoubleForwarder f : mDoubleForwarders) {
			f.stop();
		}
		mDoubleForwarders.clear();
	}


	/**
	 * The exact serial key is tried first; otherwise each device's hasIdentifier is checked, which
	 * may run adb getprop on online devices to build qualifiers such as "model:Pixel_5".
	 */
	@Override
	public ARDevice getDevice(String identifier) {
		if (identifier == null) { return null; }
		ARDevice d = mDevices.get(identifier);

		if (d != null) { return d; }

		for (ARDevice curDevice : mDevices.values()) {
			if (curDevice.hasIdentifier(identifier)) { return curDevice; }
		}
		return null;
	}

	@Override
	public void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote) {
		DoubleForwarder df = new DoubleForwarder(device, local, remote);
		df.start();
		mDoubleForwarders.add(df);
	}

	/**
	 * @return True when there isn't any devices, false otherwise.
	 */
	public boolean isEmpty() {
		return this.mDevices.size() == 0;
	}

	@Override
	public boolean isDeviceOnline(String identifier) {
		ARDevice d = getDevice(identifier);
		// An identifier that matches no device counts as offline.
		return d == null ? false : d.isOnline();
	}

	

	/**
	 * Package-private so ARDevice.setStatus can call it; listeners run synchronously on the
	 * caller's thread.
	 */
	void fireOnChange() {
		for (WeakReference<ADBStateChange> s : mListeners) {
			ADBStateChange listener = s.get();
			if (listener != null) {
				listener.onStateChange();
			}
		}
	}

	@Override
	public void addListener(ADBStateChange listener) {
		mListeners.add(new WeakReference<ADBStateChange>(listener));
	}

	@Override
	public void removeListener(ADBStateChange listener) {
		// Compares by identity and removes only the first matching entry, so a listener added
		// twice stays registered once.
		for (WeakReference<ADBStateChange> r : mListeners) {
			if (r.get() == listener) {
				mListeners.remove(r);
				break;
			}
		}
	}

	@Override
	public int getOnlineDevicesCount() {
		int i = 0;
		for (ARDevice d : mDevices.values()) {
			if (d.isOnline()) {
				i += 1;
			}
		}
		return i;
	}

	/**
	 * Synchronized so two concurrent adds for one serial create a single ARDevice; for an existing
	 * serial the device keeps its original service and remote parameters, and no notification is
	 * sent.
	 */
	public synchronized ARDevice addDevice(String sn, AgentManagementService service, String remoteAddress, int remotePort, String remotePath, boolean secured) {
		ARDevice d = this.mDevices.get(sn);
		if (d == null) {
			d = new ARDevice(sn, service, this, remoteAddress, remotePort, remotePath, secured);
			this.mDevices.put(sn, d);
			this.fireOnChange();
		}
		return d;
	}
}
