/*
 * Enum with no values, used only as a holder for plist key and message-name constants; devicePlist
 * uses DeviceID, MessageType and Properties.
 */
package daemon.ios.forwarder;

public enum RIDSessionType {
	;
	public static final String PLIST_MESSAGE_TYPE = "MessageType";
	public static final String  PLIST_SERIAL_NUMBER = "SerialNumber";
	public static final String  PLIST_PROPERTIES = "Properties";
	public static final String  PLIST_DEVICE_LIST = "DeviceList";
	public static final String  PLIST_DEVICE_ID = "DeviceID";
	public static final String  PLIST_PROG_NAME = "ProgName";
	public static final String  PLIST_LISTEN = "Listen";
	public static final String  PLIST_CONNECT = "Connect";
	public static final String  PLIST_LIST_DEVICES = "ListDevices";
}
