/*
 * decode waits until the length read from the header is fully buffered, then skips length, version
 * and type unchecked and keeps the tag.
 */
package com.experitest.iosinfra.usbmux;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Replacement for the maker's usbmux framing: a 16-byte little-endian header (whole length,
 * version 1, type 8 for plist, tag) and then an XML plist.
 */
public class UsbmuxProtocolCodec extends ByteToMessageCodec<UsbmuxProtocolMessage> {

    static final int HEADER_LENGTH = 16;
    static final int VERSION = 1;
    static final int PLIST_TYPE = 8;

    @Override
    protected void encode(ChannelHandlerContext ctx, UsbmuxProtocolMessage msg, ByteBuf out) {
        byte[] payload = msg.getPlistMessage().toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        out.writeIntLE(HEADER_LENGTH + payload.length);
        out.writeIntLE(VERSION);
        out.writeIntLE(PLIST_TYPE);
        out.writeIntLE(msg.getTag());
        out.writeBytes(payload);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() < HEADER_LENGTH) {
            return;
        }
        int length = in.getIntLE(in.readerIndex());
        if (in.readableBytes() < length) {
            return;
        }
        in.skipBytes(12);
        int tag = in.readIntLE();
        byte[] payload = new byte[length - HEADER_LENGTH];
        in.readBytes(payload);
        out.add(new UsbmuxProtocolMessage((NSDictionary) PropertyListParser.parse(payload), tag));
    }
}
