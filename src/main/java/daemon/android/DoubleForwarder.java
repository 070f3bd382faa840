package daemon.android;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Forwards a local port to an endpoint on a remote android device.
 * 
 * On start, an adb forward is created on the remote host from a free port to the device endpoint, and a local
 * forwarder then connects the local port to that remote port.
 */
public class DoubleForwarder implements IDoubleForwarder<String, String>
{
	private Logger mLog = Logger.getLogger(DoubleForwarder.class);

	/**
	 * The remote device
	 */
	private final ARDevice mRDevice;

	/**
	 * The local endpoint
	 */
	private final EndPoint mLocalEP;

	/**
	 * The end point on the remote device
	 */
	private final EndPoint mRemoteEP;

	/**
	 * The local forwarder
	 */
	private SimpleForwarder mLocalForwarder;

	/**
	 * The adb forward endpoint on the remote host that forwards to mRemoteEP on the device
	 */
	private EndPoint mRemoteInnerListenEP;

	/**
	 * Equality uses type and value, but hashCode is not overridden.
	 */
	public static class EndPoint implements IDoubleForwarder.IEndPoint<String, String>
	{
		private final String mType;
		private final String mValue;

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getValue() {
			return mValue;
		}

		public EndPoint(String t, String v) {
			mType = t;
			mValue = v;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof EndPoint)) { return false; }
			if (this == obj) { return true; }
			EndPoint other = (EndPoint) obj;
			return same(this.mType, other.mType) && same(this.mValue, other.mValue);
		}
	}

	private static boolean same(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public DoubleForwarder(ARDevice device, EndPoint localEP, EndPoint remoteEP) {
		this.mRDevice = device;
		this.mLocalEP = localEP;
		this.mRemoteEP = remoteEP;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DoubleForwarder)) { return false; }
		if (this == obj) { return true; }
		DoubleForwarder other = (DoubleForwarder) obj;
		// hashCode is not overridden, so equal forwarders can still be separate entries in a hash
		// set.
		return same(this.mRDevice, other.mRDevice) && same(this.mLocalEP, other.mLocalEP) && same(this.mRemoteEP, other.mRemoteEP);
	}

	/**
	 * Start the double forwarder
	 */
	@Override
	public void start() {
		// Without the remote adb forward there is no inner port, so the local side is not started.
		if ( ! startRemoteADBForwarder()) { return; }
		this.startLocalForwarder();
	}

	/**
	 * Stop the double forwarder
	 */
	@Override
	public void stop() {
		// Both the local forwarder and the remote adb forward it used are removed.
		stopLocalForwarder();
		stopRemoteADBForwarder();
	}

	@Override
	public EndPoint getLocalEndPoint() {
		return mLocalEP;
	}

	@Override
	public EndPoint getRemoteEndPoint() {
		return mRemoteEP;
	}

	private void stopLocalForwarder() {
		// Throws and is logged here when start never created the local forwarder.
		try {
			this.mLocalForwarder.close();
		} catch (Exception e) {
			this.mLog.error("Failed to stop local forwarder", e);
		}
	}

	private void stopRemoteADBForwarder() {
		try {
			this.mRDevice.removeRemoteEndPoint(this.mRemoteInnerListenEP);
		} catch (Exception e) {
			this.mLog.error("Failed to stop remote adb forwarder", e);
		}
	}

	private boolean startRemoteADBForwarder() {
		try {
			this.mRemoteInnerListenEP = this.mRDevice.createRemoteInnerForwarder(this.mRemoteEP);
			return true;
		} catch (Exception e) {
			this.mLog.error("Failed to start remote forwarder", e);
			return false;
		}
	}

	private void startLocalForwarder() {
		final String tunnelName = this.mRDevice.getSerialNumber() + ":" + this.mLocalEP.getType() + ":" + this.mLocalEP.getValue();
		// The local endpoint value must be a numeric port or this throws.
		final int localPort = Integer.parseInt(mLocalEP.mValue);
		final String remoteAddress = this.mRDevice.getRemoteAddress();
		final int remotePort = this.mRDevice.getRemotePort();
		final int remoteInnerPort = Integer.valueOf(this.mRemoteInnerListenEP.getValue());
		try {
			this.mLocalForwarder = new SimpleForwarder(tunnelName, localPort, remoteAddress, remotePort, remoteInnerPort, this.mRDevice.getRemotePath(), this.mRDevice.isSecured());
		} catch (final UnknownHostException e) {
			this.mLog.error("Failed to start local forwarder", e);
			stopRemoteADBForwarder();
			return;
		}
		// Runs on the calling thread.
		this.mLocalForwarder.run();
	}

	public boolean same(String serial, EndPoint remoteEP) {
		return same(this.mRDevice.getSerialNumber(), serial) && same(this.mRemoteEP, remoteEP);
	}

	@Override
	public String getDeviceSerial() {
		return this.mRDevice.getSerialNumber();
	}

	public boolean same(EndPoint local) {
		return same(this.mLocalEP, local);
	}
}
