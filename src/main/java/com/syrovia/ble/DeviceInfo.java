/*
 * Decodes a Base64 factory-info string into the fields of FactoryInfo, and provides hex formatting
 * of byte ranges, which it uses for the serial number. parse checks the text form first and then
 * the decoded bytes. On any mismatch or exception it returns null instead of throwing, so callers
 * only need a null check.
 */
package com.syrovia.ble;

import android.util.Log;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ValueFormatter;

import java.util.Base64;

public final class DeviceInfo {
    public static final class FactoryInfo {
        /**
         * 设备型号
         */
        public short model;

        /**
         * 页宽
         */
        public short pageWidth;

        /**
         * 传感器类型
         */
        public short sensorType;

        /**
         * 页高
         */
        public short pageHeight;

        /**
         * 密度
         */
        public short density;

        /**
         * 序列号
         */
        public String serialNumber;

        /**
         * 标志位
         */
        public char flagChar;

        /**
         * 校验和
         */
        public short checksum;

        /**
         * Accepted input is text of at least 16 characters starting with 'N','T', whose decoded
         * bytes number at least 14 and start with ASCII '5','3'. Byte 2 is the model, 3 the width
         * divided by 20, 4 the sensor type, 5 the height divided by 20, 6 the density, 7 to 10 the
         * serial, 11 the flag and 12 to 13 the checksum.
         */
        public static FactoryInfo parse(String factoryInfo) {
            if (StringUtils.isEmpty(factoryInfo)) {
                return null;
            }
            if (factoryInfo.length() < 16) {
                return null;
            }
            if (factoryInfo.charAt(0) != 'N' || factoryInfo.charAt(1) != 'T') {
                return null;
            }
            try {
                // Base64.getDecoder throws IllegalArgumentException on characters outside the
                // basic alphabet, and the catch below turns that into a logged null.
                byte[] decoded = Base64.getDecoder().decode(factoryInfo);
                if (decoded == null) {
                    return null;
                }
                if (decoded.length >= 14) {
                    if (decoded[0] == '5' && decoded[1] == '3') {
                        FactoryInfo outInfo = new FactoryInfo();
                        // Masking with 0xff keeps byte values 128 to 255 positive instead of
                        // sign-extending them.
                        outInfo.model = (short) (decoded[2] & 0xff);
                        // Width and height are stored divided by 20. A byte of 24 gives 480, and
                        // the largest byte, 255, gives 5100, which still fits in a short.
                        outInfo.pageWidth = (short) ((decoded[3] & 0xff) * 20);
                        outInfo.sensorType = (short) (decoded[4] & 0xff);
                        outInfo.pageHeight = (short) ((decoded[5] & 0xff) * 20);
                        outInfo.density = (short) (decoded[6] & 0xff);
                        // The serial is bytes 7 to 10, printed in reverse byte order with no
                        // prefix.
                        outInfo.serialNumber = DeviceInfo.toHexString(decoded, 7, 11, false);
                        outInfo.flagChar = (char) (decoded[11]);
                        outInfo.checksum = (short) ByteUtils.toInt(decoded[12], decoded[13]);
                        return outInfo;
                    }
                }
            } catch (Throwable e) {
                // Any decoding or indexing exception ends here and yields null.
                Log.i("", "DetongFactoryInfo.valueOf() exception!");
            }
            return null;
        }

    }

    /**
     * Returns null for a null or empty array, and otherwise formats the whole array through the
     * range overload.
     */
    private static String toHexString(byte[] bytes, boolean withPrefix) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        return toHexString(bytes, 0, bytes.length, true);
    }

    /**
     * from is inclusive and to is exclusive. Bytes are emitted from the highest index down, so
     * {0x12, 0x34} over 0..2 prints 0x34 first. withPrefix adds a leading "0x". An empty range
     * gives "" or "0x".
     */
    public static String toHexString(byte[] bytes, int from, int to, boolean withPrefix) {
        // A null array gives null rather than an empty string.
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (withPrefix) {
            builder.append("0x");
        }
        // 从高位到低位逐字节输出
        for (int i = to - 1; i >= from; --i) {
            builder.append(ByteUtils.toHex(bytes[i]));
        }
        return builder.toString();
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("flags = ").append(ValueFormatter.format(null))
                .append(", \nuncompletedUUID16 = ").append(toHexString(null, true))
                .append(", \nfullName = ").append((String) null)
                .append(", \nshortName = ").append((String) null)
                .append(", \nfactoryInfo = ").append(ValueFormatter.format(null)).append(", \ndetongInfo : \n");
        return builder.toString();
    }
}
