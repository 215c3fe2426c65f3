package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Bytes as upper-case hex text and back, two digits a byte.
 */
public class HexCodec {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * A null array, as from an interface without a hardware address, gives "".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Each value as four hex digits.
     */
    public static String toHex(short[] values) {
        StringBuilder sb = new StringBuilder();
        for (short v : values) {
            sb.append(String.format("%04X", v & 0xFFFF));
        }
        return sb.toString();
    }

    /**
     * Seconds to add to UTC for this host's local time, as devices show the time.
     */
    public static long getTimeOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * A date as its digits, yyyyMMddHHmmss, two to a byte: 7 bytes.
     */
    public static byte[] dateToBytes(Date date) {
        return hexToBytes(new SimpleDateFormat("yyyyMMddHHmmss").format(date));
    }

    /**
     * Either case is read; an odd last digit is dropped.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
