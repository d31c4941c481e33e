package com.syrovia.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.StringUtils;
import com.syrovia.link.PrinterLink;
import com.syrovia.printer.IDzPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙打印机的工具方法。
 *
 * A printer's MAC address carries what it can do. Written "AA:BB:CC:DD:EW:NN" (':' or '-' between
 * the octets, or none; 12 hex digits in all):
 * <ul>
 * <li>NN, the last two characters, are the brand digits and must both be decimal digits.</li>
 * <li>The low 3 bits of the fifth octet EW are the width code index: 0 to 4 map through
 * PrinterLink.PAPER_WIDTHS (305, 180, 203, 300, 600), 5 to 7 stay as the raw code, the same way
 * a printer link maps its width code.</li>
 * <li>The other bits are the printer's own.</li>
 * </ul>
 * The address 00:00:00:00:00:00 is invalid. A supported printer is a device with a non-empty
 * name that, when a list is given, starts with one of its names, and whose MAC parses as above.
 */
@SuppressLint("MissingPermission")
public final class BluetoothUtil {
    /**
     * MAC 地址的解析结果。
     */
    public enum ParseStatus {
        Invalid, Valid
    }

    /**
     * MAC 地址中携带的打印机能力信息。
     */
    public static final class ParseResult {
        /**
         * 宽度值（如 203、300），或大于等于 5 的原始宽度代码。
         */
        public int widthCode;

        /**
         * 品牌数字（MAC 地址的最后两个字符）。
         */
        public String brandCode;
    }

    /**
     * Returns Valid and fills result when mac has the layout in the class comment, else Invalid.
     */
    public static ParseStatus parseMac(String mac, ParseResult result) {
        if (!StringUtils.isValidMac(mac)) {
            return ParseStatus.Invalid;
        }
        String hex = mac.replace(":", "").replace("-", "");
        if (!hex.matches("[0-9A-Fa-f]{12}") || !TextUtils.isDigitsOnly(hex.substring(10))) {
            return ParseStatus.Invalid;
        }
        int widthCode = Integer.parseInt(hex.substring(8, 10), 16) & 0x7;
        if (widthCode < PrinterLink.PAPER_WIDTHS.length) {
            widthCode = PrinterLink.PAPER_WIDTHS[widthCode];
        }
        result.widthCode = widthCode;
        result.brandCode = hex.substring(10);
        return ParseStatus.Valid;
    }

    /**
     * The device is a supported printer: its name passes the name test below and its MAC parses.
     */
    public static boolean isPrinterSupported(BluetoothDevice device, String tagname) {
        if (device == null) {
            return false;
        }
        return isPrinterSupported(device.getName(), tagname)
                && parseMac(device.getAddress(), new ParseResult()) != ParseStatus.Invalid;
    }

    /**
     * tagname is a ';'-separated list of printer names or name prefixes (ignoring case); when it is
     * empty or null, any non-empty name passes.
     */
    public static boolean isPrinterSupported(String shownName, String tagname) {
        if (TextUtils.isEmpty(shownName)) {
            return false;
        }
        if (TextUtils.isEmpty(tagname)) {
            return true;
        }
        for (String name : StringUtils.splitByChar(tagname, ';')) {
            if (!TextUtils.isEmpty(name) && StringUtils.startsWithIgnoreCase(shownName, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the paired (bonded) supported printers. Mode 0 leaves out printers that speak BLE
     * only; mode 2 lists them all. Without a Bluetooth adapter the list is empty.
     */
    public static List<IDzPrinter.PrinterAddress> findPrinters(String tagname, int mode) {
        List<IDzPrinter.PrinterAddress> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return list;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return list;
        }
        for (BluetoothDevice device : devices) {
            if (isPrinterSupported(device, tagname)) {
                IDzPrinter.PrinterAddress address = toPrinterAddress(device);
                if (mode != 0 || address.addressType != IDzPrinter.AddressType.BLE) {
                    list.add(address);
                }
            }
        }
        return list;
    }

    /**
     * 设备类型决定地址类型：经典蓝牙 SPP，低功耗蓝牙 BLE，双模 DUAL，未知按 SPP。
     */
    public static IDzPrinter.PrinterAddress toPrinterAddress(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        IDzPrinter.AddressType type;
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_LE:
                type = IDzPrinter.AddressType.BLE;
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                type = IDzPrinter.AddressType.DUAL;
                break;
            default:
                type = IDzPrinter.AddressType.SPP;
                break;
        }
        return new IDzPrinter.PrinterAddress(device.getName(), device.getAddress(), type);
    }

    public static String getAddress(BluetoothDevice device) {
        return device == null ? null : device.getAddress();
    }

    public static void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
