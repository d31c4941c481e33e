/*
 * Assembles one wire packet. The constructors and add methods append fields to an in-memory data
 * buffer in call order, and build wraps that buffer with the start byte, the command, the encoded
 * length and a checksum. Numbers use the same one-or-two-byte scheme that DataHandler.parse reads
 * back. build copies the buffer without resetting it, so it can be called again and gives the same
 * bytes.
 */
package com.syrovia.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 构造发往打印机（或打印机发回）的数据包字节，格式见 {@link DataPackage}。
 */
public class CommandBuilder {
    private final byte command;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public CommandBuilder(byte command) {
        this.command = command;
    }

    /**
     * 数据为一个字节的值。
     */
    public CommandBuilder(byte command, byte value) {
        this(command);
        data.write(value);
    }

    /**
     * 数据为一个 14 位的值：shortest 为 true 时小于 0xC0 的值只用一个字节，否则总用带 0xC0 标志的两个字节。
     */
    public CommandBuilder(byte command, short value, boolean shortest) {
        this(command);
        if (shortest) {
            // The value is masked to 14 bits and the short form is used when possible: 0x50
            // becomes the single byte 50, and 0x123 becomes C1 23.
            add(value & 0x3FFF);
        } else {
            // Setting the 0xC000 flag forces writeNumber into its two-byte branch even for small
            // values, so 5 is written as C0 05.
            writeNumber(data, (value & 0x3FFF) | 0xC000);
        }
    }

    /**
     * 数据原样使用。
     */
    public CommandBuilder(byte command, byte[] data) {
        this(command);
        add(data, 0, data.length);
    }

    /**
     * 添加一个数值（n，0 - 0x3FFF）
     */
    public CommandBuilder add(int number) {
        writeNumber(data, number);
        return this;
    }

    /**
     * 添加一组数值（n[]）
     */
    public CommandBuilder add(int[] numbers) {
        // The count goes first so the reader knows how many numbers follow.
        add(numbers.length);
        for (int number : numbers) {
            add(number);
        }
        return this;
    }

    /**
     * 添加一个 4 字节大端整数（i4）
     */
    public CommandBuilder addInt(int value) {
        data.write(value >>> 24);
        data.write(value >>> 16);
        data.write(value >>> 8);
        data.write(value);
        return this;
    }

    /**
     * 添加一个字符串（s），null 按空串写入。
     */
    public CommandBuilder add(String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        add(bytes.length);
        return add(bytes, 0, bytes.length);
    }

    public CommandBuilder add(byte[] bytes, int offset, int length) {
        data.write(bytes, offset, length);
        return this;
    }

    /**
     * 返回完整的数据包：START 命令 长度 数据 校验。数据部分不能超过 {@link DataPackage#MAX_DATA} 字节。
     */
    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.size() + 5);
        out.write(DataPackage.START);
        out.write(command);
        writeNumber(out, data.size());
        out.write(data.toByteArray(), 0, data.size());
        byte[] bytes = out.toByteArray();
        int sum = 0;
        // The sum covers every byte after START: the command, the length bytes and the data. Bytes
        // are added as signed values, which leaves the low eight bits of the sum unchanged.
        for (int i = 1; i < bytes.length; i++) {
            sum += bytes[i];
        }
        // ByteArrayOutputStream.write keeps only the low eight bits of ~sum, which gives the
        // one-byte checksum.
        out.write(~sum);
        return out.toByteArray();
    }

    private static void writeNumber(ByteArrayOutputStream out, int number) {
        if (number < 0xC0) {
            out.write(number);
        } else {
            // For 0xC0 and above, the bits above the low byte go into the first byte under the
            // 0xC0 flag. write keeps only the low byte for the second.
            out.write(0xC0 | (number >>> 8));
            out.write(number);
        }
    }
}
