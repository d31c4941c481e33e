package com.syrovia.data;

import java.nio.charset.StandardCharsets;

/**
 * 与打印机之间传送的数据包（命令或应答）。
 * <p>
 * 线上格式：{@code START(0x1F) 命令 长度 数据... 校验}。
 * <ul>
 * <li>第二个字节是命令；应答的命令为请求的命令 | {@link #ANSWER}。</li>
 * <li>长度是数据部分的字节数，按数值规则编码：小于 0xC0 为一个字节，否则为两个字节，第一个字节带 0xC0
 * 标志（14 位，最大 0x3FFF）。</li>
 * <li>校验 = ~(命令、长度与数据各字节之和) 的低 8 位。长度或校验不对的包被丢弃，解析从其后的下一个 START 继续。</li>
 * <li>经典蓝牙与 BLE 原样发送数据包；USB HID 报告以 0x1E + 长度包装（见 UsbPrinterChannel）。</li>
 * </ul>
 * 数据部分的字段：n = 数值（1 或 2 个字节，同上，14 位）；i4 = 4 字节大端整数；s = n 字节数 + UTF-8 文字；
 * n[] = n 个数 + 每个 n。设置命令的整个数据部分是一个值，按其长度读（{@link #getValue()}）：1 个字节原值，
 * 2 个字节 14 位，3 个字节 22 位（最高两位置位，如 0x12345 为 C1 23 45）。
 * <pre>
 * 0x40 打印机信息      请求无数据；应答：deviceType n, deviceName s, deviceVersion s, softwareVersion s,
 *                      deviceAddress s, deviceAddrType n, deviceDPI n, deviceWidth n, manufacturer s,
 *                      seriesName s, devIntName s, peripheralFlags i4, hardwareFlags i4, softwareFlags i4, mcuId s
 * 0x41 打印机参数      请求无数据；应答：printerDPI n, printerWidth n, printDarkness n, darknessCount n,
 *                      darknessMinSuggested n, printSpeed n, speedCount n, gapType n, gapLength i4, motorMode n,
 *                      autoPowerOffMins n, language n, supportedGapTypes n[], supportedMotorModes n[],
 *                      supportedLanguages n[], attributeFlags i4, upgradeCRC i4
 * 0x42..0x48 设置      间隙类型、浓度、速度、间隙长度(0.01mm)、电机模式、自动关机(分钟)、语言；数据为值；应答：结果
 * 0x50 页开始          width n, height n（点）；无应答
 * 0x51 页数据          起始行 n, 若干行点阵（每行 (width + 7) / 8 字节，高位在左，1 为黑）；无应答
 * 0x52 页结束          无数据；应答：结果 = PrintFailReason 的序号（0 为 OK）
 * 0x58 数据包          type n, index n, count n, offset i4, total i4, 数据；应答：结果
 * 0x59 固件块          offset i4, total i4, 数据；最后一块收到后固件生效；应答：结果
 * </pre>
 * 结果为一个字节，0 表示成功。
 */
public class DataPackage {
    public static final int START = 0x1F;
    public static final int ANSWER = 0x80;
    public static final int MAX_DATA = 0x3FFF;
    public static final int RESULT_OK = 0;

    public static final int CMD_PRINTER_INFO = 0x40;
    public static final int CMD_PRINTER_PARAM = 0x41;
    public static final int CMD_GAP_TYPE = 66;
    public static final int CMD_DARKNESS = 67;
    public static final int CMD_SPEED = 68;
    public static final int CMD_GAP_LENGTH = 69;
    public static final int CMD_MOTOR_MODE = 70;
    public static final int CMD_AUTO_POWEROFF = 71;
    public static final int CMD_LANGUAGE = 72;
    public static final int CMD_PAGE_START = 0x50;
    public static final int CMD_PAGE_DATA = 0x51;
    public static final int CMD_PAGE_END = 0x52;
    public static final int CMD_DATA_PACKAGE = 0x58;
    public static final int CMD_FIRMWARE = 0x59;

    /**
     * 命令（0 - 255）
     */
    public final int command;

    /**
     * 数据部分
     */
    public final byte[] data;

    private int position;

    public DataPackage(int command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    /**
     * 整个数据部分作为一个值：1 个字节原值，2 个字节 14 位，3 个字节 22 位。
     */
    public int getValue() {
        switch (data.length) {
            case 1:
                return data[0] & 0xFF;
            case 2:
                return ((data[0] & 0x3F) << 8) | (data[1] & 0xFF);
            case 3:
                return ((data[0] & 0x3F) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            default:
                return -1;
        }
    }

    /**
     * 尚未读取的字节数
     */
    public int remaining() {
        return data.length - position;
    }

    /**
     * 读取一个数值（n）
     */
    public int readNumber() {
        int value = data[position++] & 0xFF;
        if (value >= 0xC0) {
            value = ((value & 0x3F) << 8) | (data[position++] & 0xFF);
        }
        return value;
    }

    /**
     * 读取一个 4 字节大端整数（i4）
     */
    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }

    /**
     * 读取一个字符串（s）
     */
    public String readString() {
        int length = readNumber();
        String value = new String(data, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    /**
     * 读取一组数值（n[]）
     */
    public int[] readNumbers() {
        int[] values = new int[readNumber()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readNumber();
        }
        return values;
    }

    /**
     * 读取 length 个字节
     */
    public byte[] readBytes(int length) {
        byte[] value = new byte[length];
        System.arraycopy(data, position, value, 0, length);
        position += length;
        return value;
    }
}
