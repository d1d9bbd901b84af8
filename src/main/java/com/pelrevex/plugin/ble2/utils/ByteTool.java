package com.pelrevex.plugin.ble2.utils;

public class ByteTool {
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Two hex digits a byte, either case: "0a1B" gives {0x0A, 0x1B}. Returns null for an odd
     * length or a character that is not a hex digit.
     */
    public static byte[] Hex2Bytes(String hexStr) {
        if (hexStr.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hexStr.length() / 2];
        String hex = hexStr.toLowerCase();
        for (int i = 0; i < bytes.length; i++) {
            int high = HEX_DIGITS.indexOf(hex.charAt(2 * i));
            int low = HEX_DIGITS.indexOf(hex.charAt(2 * i + 1));
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
