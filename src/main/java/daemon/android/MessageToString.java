package daemon.android;

import io.netty.buffer.ByteBuf;

public abstract class MessageToString {
    private static final int MAX_UNCHECKED_MESSAGE_LENGTH = 20;
    private static final double ABRACADABRA_SYMBOLS_THRESHOLD = 0.30d;
    public static String byteBufferToString(ByteBuf msg) {
        return byteBufferToString(msg, null);
    }

    /**
     * Renders a buffer as printable text for traffic logs without consuming it, since the copy
     * comes from a duplicate. Non-printable bytes are shown as \xNN.
     */
    public static String byteBufferToString(ByteBuf msg, JdwpTracker.Checker jdwp) {
        byte[] arr = new byte[msg.readableBytes()];
        msg.duplicate().readBytes(arr);
        StringBuffer sb = new StringBuffer(arr.length*4);
        if(arr.length > MAX_UNCHECKED_MESSAGE_LENGTH) {
            // long messages are being screened by Abracadabra. If more than ABRACADABRA_SYMBOLS_THRESHOLD of symbols are not good, mark the message as binary and terminate
            int nAbracadabraBytes = 0;
            // Binary cutoff, for example 100 bytes gives ceil(30.0) = 30. The 30th non-printable
            // byte aborts rendering.
            int maxAbracadabraBytes = (int) Math.ceil(ABRACADABRA_SYMBOLS_THRESHOLD*arr.length);
            for(int i=0; i < arr.length; ++i) {
                byte b = arr[i];
                if(isBytePresentationStraight(b)) {
                    sb.append((char)b);
                } else {
                    if( ++nAbracadabraBytes >= maxAbracadabraBytes) {
                        return "Binary message of length=" + arr.length;
                    }
                    // Bytes are rendered unsigned, for example 0xFF renders as \xff.
                    sb.append((b & 0xFF) > 0x0F ?  "\\x" : "\\x0").append( Integer.toString(b & 0xFF, 16));
                }
            }
        } else {
            // short messages are being checked with JDWP tracker, if it fails the messages transformed to empty string
            // so the messages are logged only in case of good JSWP
            if(jdwp != null && ! jdwp.check(arr)) {
                return "";
            }
            for(int i=0; i<arr.length; ++i) {
                byte b = arr[i];
                if(isBytePresentationStraight(b)) {
                    sb.append((char)b);
                } else {
                    sb.append((b & 0xFF) > 0x0F ?  "\\x" : "\\x0").append( Integer.toString(b & 0xFF, 16));
                }
            }
        }
        return sb.toString();
    }

    private static boolean isBytePresentationStraight(byte b) {
        // Printable ASCII plus CR, LF and TAB.
        return b >= 0x20 && b <= 0x7e || b == 0x0D || b == 0x0a || b == 0x09;
    }
}
