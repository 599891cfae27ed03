/*
 * Joins two bytes as a big-endian 16-bit value and sign-extends it, so 0xFF, 0xFE gives 65534 -
 * 65536 = -2.
 */
package com.melnovio.cheroecg.common;

public class ByteUtils {
    public static int bytesToShort(final byte b1, final byte b2) {
        return toSignedShort(((b1 & 0xff) << 8) + (b2 & 0xff));
    }

    private static int toSignedShort(final int n) {
        if (n >= 0x8000)
            return n - 0x10000;
        else
            return n;
    }
}
