package daemon.android;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class JdwpTracker
{
	/**
	 * Wraps one channel and remembers the last check result.
	 */
	public static class Checker {
		private final Channel mChannel;
		private boolean mPassed = true;

		public Checker(Channel ch) {
			mChannel = ch;
		}

		public boolean check(byte[] arr) {
			return mPassed = JdwpTracker.getInstance().checkByteArray(arr, mChannel);
		}

		public boolean isOk() {
			return mPassed;
		}
	}

	private static final byte[] JDWP_MARKER = "jdwp:".getBytes();
	private static final Logger _log = Logger.getLogger(JdwpTracker.class);
	private static JdwpTracker msInstance = null;

	/**
	 * Channels allowed to carry JDWP traffic; at most one unrelated channel is accepted while the
	 * set is non-empty.
	 */
	private final Set<Channel> jdwpRelated = new HashSet<Channel>();

	public static JdwpTracker getInstance() {
		synchronized (JdwpTracker.class) {
			if (msInstance == null) {
				msInstance = new JdwpTracker();
			}
		}
		return msInstance;
	}

	public void remove(Channel ch) {
		synchronized (this.jdwpRelated) {
			this.jdwpRelated.remove(ch);
		}
	}

	/**
	 * Check that a JDWP connection doesn't already exist on another channel
	 * 
	 * @param arr The array to check if it's a reply from a JDWP server
	 * @param ch The channel to track
	 * @return true if all is to the normal, false to immediately disconnect channel
	 */
	private boolean checkByteArray(byte[] arr, Channel ch) {
		// Buffers shorter than "jdwp:" pass without scanning, so a marker split across two reads
		// is not seen.
		if (arr.length < JDWP_MARKER.length) {
			return true;
		}
		int sampleIdx = 0;
		synchronized (this.jdwpRelated) {
			if (this.jdwpRelated.contains(ch)) {
				// We are good, this channel is already known
				return true;
			}
		}
		// After a mismatch the current byte is retried as a fresh start of the marker, whose first
		// byte does not recur in it.
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == JDWP_MARKER[sampleIdx]) {
				sampleIdx++;
				if (sampleIdx == JDWP_MARKER.length) {
					// Found the right reply !
					return this.onHit(ch, arr);
				}
			} else {
				sampleIdx = arr[i] == JDWP_MARKER[0] ? 1 : 0;
			}
		}
		// Not related to jdwp hence it's ok!
		return true;
	}

	/**
	 * The first channel seen with the marker is kept; any later different channel is closed until
	 * remove() frees the slot.
	 */
	private boolean onHit(Channel ch, byte[] arr) {
		StringBuilder sb;
		synchronized (this.jdwpRelated) {
			if (this.jdwpRelated.isEmpty()) {
				this.jdwpRelated.add(ch);
				// This is our first channel and it's ok to keep it
				return true;
			}

			if (this.jdwpRelated.contains(ch)) {
				// It's us in action, don't call us to disconnect ourselves ...
				return true;
			}

			// Another channel is already tracked, so this new one gets closed
			sb = new StringBuilder("Closing a JDWP-related channel ").append(ch).append(" to save the existing: {");
			this.listRelated(sb);
		}
		// The logging and close happen outside the lock so channel close handlers cannot deadlock
		// on it.
		sb.append("} because of message: '").append(new String(arr)).append('\'');
		// Close after we release the mutex
		_log.warn(sb);
		ch.close();
		return false;
	}

	private void listRelated(final StringBuilder sb) {
		String delimiter = "";
		for (final Channel ch : this.jdwpRelated) {
			sb.append(delimiter).append(ch);
			delimiter = ", ";
		}
	}
}
