package pl.selvario.model.common;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Byte dumps for the NFC logs and the date format of the server's dates.
 */
public class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Signed byte values, each followed by a comma: {1, -1} gives "1,-1,".
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b).append(',');
        }
        return sb.toString();
    }

    /**
     * Unsigned byte values, each followed by a comma: {1, -1} gives "1,255,".
     */
    public static String bytesToUnsignedString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b & 0xFF).append(',');
        }
        return sb.toString();
    }

    /**
     * Two upper-case hex digits a byte: {1, -1} gives "01FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] & 0xFF) >>> 4];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * A format for server dates: UTC, with English month names and AM/PM markers.
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }
}
