/*
 * Represents one Android device reached through a remote host's agent service. Adb commands such
 * as getprop and forward run on that host through runAdbShell with "-s serial". The device tracks
 * an online, offline or unauthorized status and notifies its owning ADBState whenever that status
 * changes. Qualifier strings built from system properties are fetched lazily and cached. Equality
 * and hashing use only the serial number.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.image.agent.InternalException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class ARDevice
{
	private Logger mLog = Logger.getLogger(ARDevice.class);

	private final String mSerialNumber;
	private AgentManagementService mService;
	/**
	 * Remote path, address, port and the secured flag are read by DoubleForwarder to build the
	 * local forwarder that reaches the remote host.
	 */
	private String remotePath;

	private enum ArStatus {
		ONLINE,
		OFFLINE,
		UNAUTHORIZED
	}

	/**
	 * Each qualifier pairs an identifier prefix with the Android system property whose value
	 * follows it.
	 */
	private enum QUALIFIERS {
		DEVICE("device:", "ro.product.device"),
		MODEL("model:", "ro.product.model"),
		PRODUCT("product:", "ro.product.name");

		public final String prefix;
		public final String propName;

		QUALIFIERS(String prefix, String qualifierName) {
			this.prefix = prefix;
			this.propName = qualifierName;
		}
	}

	/**
	 * New devices start ONLINE, so their qualifiers can be queried straight after creation.
	 */
	private ArStatus mStatus = ArStatus.ONLINE;
	private ADBState mState;
	private final String mRemoteAddress;
	private int mRemotePort;
	/**
	 * Keyed by property name and holding the prefixed value; a plain HashMap without
	 * synchronization.
	 */
	private Map<String, String> mQualifiers = new HashMap<String, String>();
	private boolean secured;	

	public ARDevice(String sn, AgentManagementService service,  ADBState state, String remoteAddress, int remotePort, String remotePath, boolean secured) {
		mSerialNumber = sn;
		mState = state;
		mRemoteAddress = remoteAddress;
		mRemotePort = remotePort;
		mService = service;
		this.remotePath = remotePath;
		this.secured = secured;
	}

	public boolean isSecured() {
		return secured;
	}

	/**
	 * Runs "getprop <name>" on the device with a 10 second timeout; spaces become underscores, so
	 * "Pixel 5" yields "Pixel_5". Any exception is logged and an empty string is returned.
	 */
	private String getProperty(final String propertyName) {
		try {
			String prop = mService.runAdbShell(10000L, new String[] { "-s", getSerialNumber(), "shell", "getprop", propertyName });
			// remove spaces and replace with underscores!
			return prop.trim().replace(' ', '_');
		} catch (final Exception e) {
			mLog.warn("Failed to get property from shell getprop: " + propertyName);
		}
		return "";
	}

	public boolean sameSerial(@Nonnull final ARDevice otherDevice) {
		return sameSerial(otherDevice.getSerialNumber());
	}

	public boolean sameSerial(final String otherSerial) {
		return Objects.equals(this.mSerialNumber, otherSerial);
	}

	@Override
	public String toString() {
		return mSerialNumber + " (" + mStatus + ')';
	}

	@Override
	public int hashCode() {
		return Objects.hash(mSerialNumber);
	}

	@Override
	public boolean equals(final Object obj) {
		// The instanceof check comes first, so a null argument also returns false.
		if (!(obj instanceof ARDevice)) {
			return false;
		} else if (obj == this) {
			return true;
		}
		final ARDevice otherDevice = (ARDevice) obj;
		return sameSerial(otherDevice);
	}


	public String getSerialNumber() {
		// A null serial is reported as an empty string, which is what the adb command lines and
		// forwarder matching receive.
		return this.mSerialNumber == null ? "" : mSerialNumber;
	}

	/**
	 * Asks the service for a free port on the remote host, then adds an adb forward from it to the
	 * device endpoint; for example, free port 40123 and device endpoint ("tcp","5005") give
	 * "forward tcp:40123 tcp:5005" and return ("tcp","40123").
	 */
	public DoubleForwarder.EndPoint createRemoteInnerForwarder(DoubleForwarder.EndPoint deviceEndPoint) {
		int freePort = this.mService.getFreePort();
		final DoubleForwarder.EndPoint innerEndPoint = new DoubleForwarder.EndPoint("tcp", String.valueOf(freePort));
		String innerSpec = innerEndPoint.getType() + ":" + innerEndPoint.getValue();
		String deviceSpec = deviceEndPoint.getType() + ":" + deviceEndPoint.getValue();
		this.mService.runAdbShell(10000L, new String[] {"-s", getSerialNumber(), "forward", innerSpec, deviceSpec });
		return innerEndPoint;
	}

	/**
	 * Removes an adb forward created by createRemoteInnerForwarder, using a 60 second timeout.
	 */
	public void removeRemoteEndPoint(DoubleForwarder.EndPoint ep) {
		this.mService.runAdbShell(60000L, new String[] {"-s", getSerialNumber(), "forward", "--remove", ep.getType() + ":" + ep.getValue()});
	}

	public String getRemoteAddress() {
		return this.mRemoteAddress;
	}

	public int getRemotePort() {
		return this.mRemotePort;
	}

	public String getRemotePath() {
		return remotePath;
	}

	/**
	 * Any failure of "adb version" on the remote host is wrapped in an InternalException with code
	 * "INTERNAL_ERROR".
	 */
	public static String getRemoteAdbVersion(AgentManagementService service) {
		try {
			String v = service.runAdbShell(60000L, new String[] { "version" });
			return v.trim();
		} catch(Exception e) {
			final String msg = "Failed to get adb version from remote host machine";
			throw new InternalException(e, msg, "INTERNAL_ERROR");
		}
	}

	public int getRemoteInnerPort() {
		try {
			return this.mRemotePort;
		} catch(Exception e) {
			this.mLog.error("Failed to get remote android port", e);
		}
		return -1;
	}

	public boolean isOnline() { return (this.mStatus == ArStatus.ONLINE); }
	public boolean isOffline() { return (this.mStatus == ArStatus.OFFLINE); }
	public boolean isUnauthorized() { return (this.mStatus == ArStatus.UNAUTHORIZED); }

	/**
	 * Null or an unchanged status is ignored, so listeners fire only on a real transition.
	 */
	private void setStatus(ArStatus newStatus) {
		if (newStatus != null && this.mStatus != newStatus) {
			this.mStatus = newStatus;
			this.mState.fireOnChange();
		}
	}

	public void setOnline() { this.setStatus(ArStatus.ONLINE); }
	public void setOffline() { this.setStatus(ArStatus.OFFLINE); }
	public void setUnauthorized() { this.setStatus(ArStatus.UNAUTHORIZED); }

	public String getDeviceQualifier() {
		return getQualifier(QUALIFIERS.DEVICE);
	}

	public String getModelQualifier() {
		return getQualifier(QUALIFIERS.MODEL);
	}

	public String getProductQualifier() {
		return getQualifier(QUALIFIERS.PRODUCT);
	}

	/**
	 * Offline or unauthorized devices return an empty string without querying. If getprop fails,
	 * the bare prefix such as "model:" is cached and is not fetched again.
	 */
	private String getQualifier(QUALIFIERS q) {
		if (q == null || !isOnline()) { return ""; }
		if (!mQualifiers.containsKey(q.propName)) {
			final String res = getProperty(q.propName);
			mQualifiers.put(q.propName, q.prefix + res);
		}
		return mQualifiers.get(q.propName);
	}

	/**
	 * Compares against the full prefixed string, so the identifier must include the prefix, for
	 * example "product:sdk_phone".
	 */
	private boolean hasQualifier(String identifier) {
		return getDeviceQualifier().equals(identifier)
			|| this.getModelQualifier().equals(identifier)
			|| this.getProductQualifier().equals(identifier);
	}
	/**
	 * The serial is checked first; short-circuiting skips the getprop calls when it matches.
	 */
	public boolean hasIdentifier(String identifier) {
		return sameSerial(identifier) || hasQualifier(identifier);
	}
}
