/*
 * Stand-in for the ID TECH Bluetooth MSR SDK (vendor library, not served by any registry); not
 * that SDK.
 */
package com.idtech.bluetooth;

public class IDTechUtils {

    /** Upper-case hex bytes separated by spaces, e.g. {2, -1} gives "02 FF". */
    public static String byteToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
