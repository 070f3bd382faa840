package com.experitest.iosinfra.usbmux;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * Replacement for the maker's usbmux message: a plist dictionary and the tag that pairs a reply
 * with its request.
 */
public class UsbmuxProtocolMessage {

    private final NSDictionary message;
    private final int tag;

    public UsbmuxProtocolMessage(NSDictionary message, int tag) {
        this.message = message;
        this.tag = tag;
    }

    /**
     * The value under the key as a plain Java object (String, Integer, ...), or null.
     */
    public Object get(String key) {
        NSObject value = message.get(key);
        return value == null ? null : value.toJavaObject();
    }

    public int getTag() {
        return tag;
    }

    public NSObject getPlistMessage() {
        return message;
    }
}
