/*
 * Small helpers for hex display, big-endian byte pairs and array ranges.
 */
package com.syrovia.common;

/* 字节数据的工具方法 */
public final class ByteUtils {

    /* 两位大写十六进制，如 (byte) 0x0A 为 "0A"。 */
    public static String toHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /* 两个字节按高位在前组成的无符号整数，如 (0x01, 0xCB) 为 459。 */
    public static int toInt(byte high, byte low) {
        // Masking with 0xFF stops sign extension: unmasked, (byte) 0xCB would be -53 and OR its
        // high bits into the result.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /* 将src中[from, to)的字节复制到dest的destOffset处。 */
    public static void copy(byte[] dest, int destOffset, byte[] src, int from, int to) {
        // The count is to - from, so a to below from makes arraycopy throw.
        System.arraycopy(src, from, dest, destOffset, to - from);
    }

    /* 将data从from开始到末尾的字节都设为value。 */
    public static void fill(byte[] data, int from, byte value) {
        java.util.Arrays.fill(data, from, data.length, value);
    }
}
