package daemon.android;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import utils.Utils;

/**
 * Runs the local "adb version" and builds the reply this daemon gives when a client asks the adb
 * server for its version.
 */
class ADBVersion
{
	private static Logger mLog = Logger.getLogger(ADBVersion.class);
	private static final String MY_VERSION_HEX = "0029";

	private final String mAdbPath;

	private String mVersion;
	private String mRevision;
	private String mFullVersion;

	private byte[] mOfficialHexVersionReply;

	/**
	 * @param adbPath Full path to an adb file, ie: /path/to/platform-tools/adb
	 */
	ADBVersion(String adbPath) {
		// Fails fast because the path is also used to find the working directory for the adb
		// process.
		if (adbPath == null || adbPath.trim().isEmpty()) {
			throw new IllegalArgumentException("parameter=" + adbPath);
		}

		this.mAdbPath = adbPath;
		this.initializeVersion();
	}

	/**
	 * @return The full ADB version
	 */
	String getFullVersion() {
		this.makeSureInitialized();
		return this.mFullVersion;
	}

	/**
	 * The official hex version reply when the client asks for adb server version
	 * 
	 * @return The reply bytes
	 */
	byte[] getOfficialHexVersionReply() {
		this.makeSureInitialized();
		return this.mOfficialHexVersionReply;
	}

	@Override
	public String toString() {
		this.makeSureInitialized();
		return String.format("version=%s revision=%s", this.mVersion, this.mRevision);
	}

	private void reset() {
		this.mFullVersion = null;
		this.mVersion = null;
		this.mRevision = null;
	}

	/**
	 * Get the length of the parameter as hex string padded with leading zeros to 4 hex digits
	 * 
	 * @param str The string to get its length as hex
	 * @return The length as hex in a 0 padded string
	 */
	static String getHexLen(String str) {
		String hex = Integer.toHexString(str == null ? 0 : str.length());
		return padZeros(hex);
	}

	/**
	 * Lengths needing more than four hex digits fall back to "0000" instead of being truncated.
	 */
	private static String padZeros(String hex) {
		switch (hex.length()) {
			case 1: return "000" + hex;
			case 2: return "00" + hex;
			case 3: return "0" + hex;
			case 4: return hex;
			default: return "0000";
		}
	}

	/**
	 * mFullVersion is never null after a successful initializeVersion, so a reload only happens
	 * after reset().
	 */
	private void makeSureInitialized() {
		if (this.mFullVersion == null) {
			this.initializeVersion();
		}
	}

	private void initializeVersion() {
		this.mFullVersion = loadLocalAdbVersion(this.mAdbPath);
		String[] parts = this.mFullVersion.split("\\s");
		for (int i = 0; i < parts.length; i++) {
			if ("version".equals(parts[i]) && (i + 1) < parts.length) {
				this.mVersion = parts[i + 1].trim();
			}
			if ("Version".equals(parts[i]) && (i + 1) < parts.length) {
				this.mRevision = parts[i + 1].trim();
			}
		}

		// Throws if no "version" token was found or its last dotted part is not a number. For
		// example "1.0.41" gives 41, hex "29", padded "0029", reply "OKAY00040029".
		String[] versionParts = this.mVersion.split("\\.");
		int officialVersion = Integer.valueOf(versionParts[versionParts.length - 1]);
		String officialHexStr = padZeros(Integer.toHexString(officialVersion));
		this.mOfficialHexVersionReply = ("OKAY" + getHexLen(officialHexStr) + officialHexStr).getBytes();

		// Only logs; a mismatch still uses the reported version for the reply.
		if ( ! MY_VERSION_HEX.equals(officialHexStr)) {
			mLog.warn("ADB version 41 protocol parser was initialized with a different official version: " + officialVersion);
		}
	}

	/**
	 * Runs adb from its own directory with a 5 second timeout; I/O failures become unchecked
	 * exceptions.
	 */
	private String loadLocalAdbVersion(String adbPath) {
		int timeoutSec = 5;
		File adbDirectory = new File(adbPath).getParentFile();
		String[] command = new String[] { adbPath, "version" };
		String adbOutput;
		try {
			adbOutput = Utils.getProcessOutput(command, adbDirectory, timeoutSec);
		} catch (IOException e) {
			String msg = "Failed to get local ADB version - " + e.getMessage();
			throw new RuntimeException(msg);
		}
		return adbOutput.trim();
	}
}
