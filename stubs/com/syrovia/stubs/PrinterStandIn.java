/*
 * Plays the printer side of the engine's protocol over Robolectric's Bluetooth, BLE and USB
 * shadows, answering from settings, pages and firmware it keeps itself; its answers show what this
 * code computes, not what a real device sends.
 */
package com.syrovia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;

import com.syrovia.data.CommandBuilder;
import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter.PrintParamValue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * 打印机替身：代替一台真实的标签打印机（一个设备），供测试、示例和试用本库的人使用。
 * <p>
 * A stand-in for a real label printer (a device), used by the tests, the example and people
 * trying the library under Robolectric. It speaks the protocol of {@link DataPackage} and computes
 * every answer from what it received: printer info from its name, MAC, DPI and width; parameters
 * from its current settings; a result for each setting, page, data package and firmware block. It
 * keeps the settings, each printed page as a {@link Bitmap} (black where a bit is 1) and what was
 * sent as data packages and firmware. {@link #failNextPage} makes the next page fail.
 * <p>
 * Transports: {@link #pairBluetooth()} (classic Bluetooth), {@link #pairBle()} (a GATT service)
 * and {@link #plugUsb(boolean)} (a printer-class or HID device; the test runs with the shadow
 * {@link UsbIn}). Each transport only moves bytes: it feeds what the engine wrote to a
 * {@link #newHandler(OutputStream)} whose answers go back through the given stream. Over each
 * transport the stand-in last paired or plugged answers.
 */
public class PrinterStandIn {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String SOFTWARE_VERSION = "20240101";
    public static final String MANUFACTURER = "Syrovia stand-in";
    public static final UUID BLE_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID BLE_WRITE = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    public static final UUID BLE_NOTIFY = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public static final int BLE_RSSI = -55;
    public static final int USB_VENDOR = 13619;

    /**
     * 应答蓝牙 socket 的线程（最后配对的替身的）
     */
    private static volatile Thread bluetooth;
    /**
     * 应答 USB 连接的线程（最后插入的替身的）
     */
    private static volatile Thread usb;

    public final String name;
    public final String mac;
    public final int dpi;
    public final int widthDots;

    private IDzPrinter.AddressType addressType = IDzPrinter.AddressType.SPP;
    private BluetoothGatt gatt;
    private final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
    private final List<Bitmap> pages = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, List<byte[]>> dataPackages = new ConcurrentHashMap<>();
    private volatile IDzPrinter.PrintFailReason failNext;
    private byte[] firmwareBuffer;
    private volatile byte[] firmware;
    private int[] pixels;
    private int pageWidth;
    private int pageHeight;

    /**
     * @param mac 大写的 "AA:BB:CC:DD:EW:NN"，布局见 BluetoothUtil（如 "12:34:56:78:9B:25"）。
     */
    public PrinterStandIn(String name, String mac, int dpi, int widthDots) {
        this.name = name;
        this.mac = mac;
        this.dpi = dpi;
        this.widthDots = widthDots;
        settings.put(DataPackage.CMD_GAP_TYPE, PrintParamValue.GAP_GAP);
        settings.put(DataPackage.CMD_DARKNESS, PrintParamValue.DEFAULT_PRINT_DARKNESS);
        settings.put(DataPackage.CMD_SPEED, PrintParamValue.DEFAULT_PRINT_SPEED);
        settings.put(DataPackage.CMD_GAP_LENGTH, 300);
        settings.put(DataPackage.CMD_MOTOR_MODE, 0);
        settings.put(DataPackage.CMD_AUTO_POWEROFF, 30);
        settings.put(DataPackage.CMD_LANGUAGE, 0);
    }

    /**
     * 作为已配对的经典蓝牙设备出现（加入已配对设备），并在自己的线程上应答 RFCOMM socket。
     * 引擎关闭 socket 后替身换上一个新的，以便再次连接。Robolectric 的蓝牙设备共用一个 socket，
     * 由最后配对的替身应答：要连接的替身最后配对，连接期间不再配对别的。
     */
    public PrinterStandIn pairBluetooth() {
        BluetoothDevice device = pair(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        addressType = IDzPrinter.AddressType.SPP;
        synchronized (ShadowBluetoothDevice.class) {
            ShadowBluetoothDevice.reset(); // a socket an earlier engine closed is not served again
        }
        bluetooth = new Thread(new Runnable() {
            @Override
            public void run() {
                serveBluetooth(device);
            }
        }, "PrinterStandIn " + name);
        bluetooth.setDaemon(true);
        bluetooth.start();
        return this;
    }

    private BluetoothDevice pair(int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setType(type);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * 作为已配对的 BLE 设备出现，LE 扫描也能找到它（信号强度 BLE_RSSI）。引擎每次连接（connectGatt）时替身
     * 提供一个服务 BLE_SERVICE：写入 BLE_WRITE 特征的数据交给替身，应答经 BLE_NOTIFY 特征的通知回到引擎。
     */
    public PrinterStandIn pairBle() {
        BluetoothDevice device = pair(BluetoothDevice.DEVICE_TYPE_LE);
        addressType = IDzPrinter.AddressType.BLE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, BLE_RSSI, 0));
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                serveBle(gatt);
            }
        });
        return this;
    }

    private void serveBle(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLE_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        final DataHandler handler = newHandler(new ByteArrayOutputStream() {
            @Override
            public void flush() {
                notify.setValue(toByteArray());
                reset();
                shadow.getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        });
        BluetoothGattService service = new BluetoothGattService(BLE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLE_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                handler.parse(value, value.length);
                return super.setValue(value);
            }
        });
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        this.gatt = gatt;
        // 引擎在 connectGatt 返回之后才认这个连接：反复报告已连接，直到引擎开始查找服务。Robolectric 的时钟
        // 不会自己走，连接期间替身按实际时间推动它，BLE 通道的定时器才会到期。
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!shadow.isClosed()) {
                        if (gatt.getServices().isEmpty()) {
                            shadow.notifyConnection(mac);
                        }
                        Thread.sleep(1);
                        SystemClock.sleep(1);
                    }
                } catch (InterruptedException e) {
                    // 线程结束
                }
            }
        }).start();
    }

    /**
     * BLE 连接断开（如打印机关机）。
     */
    public void dropBle() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * 作为 USB 打印机插入（已有权限）：厂商 USB_VENDOR 的打印机类设备，hid 时为 HID 设备。
     */
    public PrinterStandIn plugUsb(boolean hid) {
        return plugUsb(hid, USB_VENDOR, MANUFACTURER);
    }

    /**
     * 以给定的厂商插入，设备名见 {@link #getUsbName()}。引擎打开的连接在替身自己的线程上应答；
     * HID 报告以 0x1E + 长度包装。
     */
    public PrinterStandIn plugUsb(final boolean hid, int vendorId, String manufacturer) {
        final int packetSize = hid ? 64 : 512;
        int type = hid ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK;
        final UsbInterface usbInterface = new UsbInterface(0, 0, name, hid ? UsbConstants.USB_CLASS_HID : UsbConstants.USB_CLASS_PRINTER, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, type, packetSize, 1), new UsbEndpoint(0x02, type, packetSize, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(getUsbName(), vendorId, 1, 0, 0, 0, manufacturer, name, "1.0",
                new UsbConfiguration[] {configuration}, mac, false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        addressType = IDzPrinter.AddressType.USB;
        usb = new Thread(new Runnable() {
            @Override
            public void run() {
                serveUsb(usbInterface, hid, packetSize);
            }
        }, "PrinterStandIn USB " + name);
        usb.setDaemon(true);
        usb.start();
        return this;
    }

    /**
     * USB 设备名（引擎以它为 USB 打印机的地址），由 MAC 的最后两个字符得出。
     */
    public String getUsbName() {
        return "/dev/bus/usb/001/0" + mac.substring(mac.length() - 2);
    }

    private void serveUsb(UsbInterface usbInterface, final boolean hid, final int packetSize) {
        final int room = hid ? packetSize - 2 : packetSize;
        byte[] buffer = new byte[packetSize];
        while (usb == Thread.currentThread()) {
            UsbIn connection = UsbIn.claimed;
            try {
                if (connection == null || connection.usbInterface != usbInterface) {
                    Thread.sleep(5);
                    continue;
                }
                UsbIn.claimed = null;
                DataHandler handler = newHandler(new ByteArrayOutputStream() {
                    @Override
                    public void flush() {
                        byte[] data = toByteArray();
                        reset();
                        for (int i = 0; i < data.length; i += room) {
                            int n = Math.min(room, data.length - i);
                            byte[] report = new byte[hid ? packetSize : n];
                            if (hid) {
                                report[0] = 0x1E;
                                report[1] = (byte) n;
                            }
                            System.arraycopy(data, i, report, hid ? 2 : 0, n);
                            connection.in.add(report);
                        }
                    }
                });
                DataInputStream in = new DataInputStream(connection.getOutgoingDataStream());
                for (int n; usb == Thread.currentThread(); ) {
                    if (hid) {
                        in.readFully(buffer);
                        handler.parse(buffer, 2, buffer[1] & 0xFF); // 64 字节的报告：长度只有一个字节
                    } else if ((n = in.read(buffer)) > 0) {
                        handler.parse(buffer, n);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                // 连接已关闭，等下一个连接
            }
        }
    }

    /**
     * 替身的 USB 连接：Robolectric 的连接只记下写出的数据（OUT）；读取（IN）得到的是这个连接的 {@link #in} 中替身的应答，
     * 释放接口后读不到数据。
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbIn extends ShadowUsbDeviceConnection {
        public final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
        static volatile UsbIn claimed;
        volatile UsbInterface usbInterface;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean ok = super.claimInterface(usbInterface, force);
            this.usbInterface = usbInterface;
            claimed = this;
            return ok;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            this.usbInterface = null;
            return super.releaseInterface(usbInterface);
        }

        /**
         * Unlike Android, where the endpoint's direction decides whether the buffer is sent or
         * filled and at most length bytes move, this stub ignores both endpoint and length: every
         * call takes the next queued report and copies all of it. A timeout with nothing queued
         * gives 0 here, where Android reports failure with a negative value.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (usbInterface == null) {
                return -1;
            }
            try {
                byte[] report = in.poll(timeout, TimeUnit.MILLISECONDS);
                System.arraycopy(report, 0, buffer, 0, report.length);
                return report.length;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private void serveBluetooth(BluetoothDevice device) {
        byte[] buffer = new byte[4096];
        try {
            while (bluetooth == Thread.currentThread()) {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                ShadowBluetoothSocket shadow = shadowOf(socket);
                DataHandler handler = newHandler(shadow.getInputStreamFeeder());
                PipedInputStream sink = shadow.getOutputStreamSink();
                // The shadow's close() only marks the socket CLOSED; its pipes stay open.
                while (bluetooth == Thread.currentThread() && !"CLOSED".equals(ReflectionHelpers.<Object>getField(shadow, "state").toString())) {
                    int n = Math.min(sink.available(), buffer.length);
                    if (n > 0) {
                        n = sink.read(buffer, 0, n);
                        synchronized (sink) {
                            sink.notifyAll(); // wakes a writer waiting for room in the pipe
                        }
                        handler.parse(buffer, n);
                    } else {
                        Thread.sleep(1);
                    }
                }
                synchronized (ShadowBluetoothDevice.class) {
                    if (ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == socket) {
                        ShadowBluetoothDevice.reset();
                    }
                }
            }
        } catch (Exception e) {
            // 线程结束
        }
    }

    /**
     * 解析引擎发来的字节，把应答写到 out。
     */
    protected DataHandler newHandler(final OutputStream out) {
        return new DataHandler() {
            @Override
            protected void onPackage(DataPackage data) {
                byte[] answer = answer(data);
                if (answer != null) {
                    try {
                        out.write(answer);
                        out.flush();
                    } catch (IOException e) {
                        // 引擎已断开
                    }
                }
            }
        };
    }

    /**
     * 处理一个请求，返回应答的字节（无应答时为 null）。
     */
    protected synchronized byte[] answer(DataPackage pkg) {
        byte command = (byte) (pkg.command | DataPackage.ANSWER);
        int result = DataPackage.RESULT_OK;
        switch (pkg.command) {
            case DataPackage.CMD_PRINTER_INFO:
                return new CommandBuilder(command).add(1).add(name).add("1.0").add(SOFTWARE_VERSION).add(mac)
                        .add(addressType.value()).add(dpi).add(widthDots).add(MANUFACTURER).add(name).add("")
                        .addInt(0).addInt(0).addInt(0).add(mac.replace(":", "")).build();
            case DataPackage.CMD_PRINTER_PARAM:
                return new CommandBuilder(command).add(dpi).add(widthDots).add(getSetting(DataPackage.CMD_DARKNESS))
                        .add(PrintParamValue.MAX_PRINT_DARKNESS + 1).add(PrintParamValue.MIN_PRINT_DARKNESS)
                        .add(getSetting(DataPackage.CMD_SPEED)).add(PrintParamValue.MAX_PRINT_SPEED + 1)
                        .add(getSetting(DataPackage.CMD_GAP_TYPE)).addInt(getSetting(DataPackage.CMD_GAP_LENGTH))
                        .add(getSetting(DataPackage.CMD_MOTOR_MODE)).add(getSetting(DataPackage.CMD_AUTO_POWEROFF))
                        .add(getSetting(DataPackage.CMD_LANGUAGE)).add(new int[] {0, 1, 2, 3}).add(new int[] {0})
                        .add(new int[] {0}).addInt(0).addInt(firmware == null ? 0 : crc(firmware)).build();
            case DataPackage.CMD_PAGE_START:
                pageWidth = pkg.readNumber();
                pageHeight = pkg.readNumber();
                pixels = new int[widthDots * pageHeight];
                Arrays.fill(pixels, Color.WHITE);
                return null;
            case DataPackage.CMD_PAGE_DATA:
                if (pixels != null) {
                    int rowBytes = (pageWidth + 7) / 8;
                    for (int row = pkg.readNumber(); pkg.remaining() >= rowBytes && row < pageHeight; row++) {
                        byte[] bits = pkg.readBytes(rowBytes);
                        for (int x = 0; x < Math.min(pageWidth, widthDots); x++) {
                            if ((bits[x >> 3] & (0x80 >> (x & 7))) != 0) {
                                pixels[row * widthDots + x] = Color.BLACK;
                            }
                        }
                    }
                }
                return null;
            case DataPackage.CMD_PAGE_END:
                if (failNext != null) {
                    result = failNext.ordinal();
                    failNext = null;
                } else if (pixels != null && pageHeight > 0) {
                    pages.add(Bitmap.createBitmap(pixels, widthDots, pageHeight, Bitmap.Config.ARGB_8888));
                } else {
                    result = IDzPrinter.PrintFailReason.Other.ordinal();
                }
                pixels = null;
                break;
            case DataPackage.CMD_DATA_PACKAGE: {
                int type = pkg.readNumber();
                int index = pkg.readNumber();
                int count = pkg.readNumber();
                List<byte[]> list = dataPackages.get(type);
                if (list == null) {
                    dataPackages.put(type, list = Collections.synchronizedList(new ArrayList<byte[]>()));
                }
                while (list.size() < count) {
                    list.add(null);
                }
                byte[] target = index < count ? list.get(index) : null;
                int offset = pkg.readInt();
                int total = pkg.readInt();
                if (offset == 0 && index < count) {
                    list.set(index, target = new byte[total]);
                }
                result = store(pkg, target, offset, total);
                break;
            }
            case DataPackage.CMD_FIRMWARE: {
                int offset = pkg.readInt();
                int total = pkg.readInt();
                int end = offset + pkg.remaining();
                if (offset == 0) {
                    firmwareBuffer = new byte[total];
                }
                result = store(pkg, firmwareBuffer, offset, total);
                if (result == DataPackage.RESULT_OK && end == total) {
                    firmware = firmwareBuffer;
                }
                break;
            }
            default:
                if (pkg.command < DataPackage.CMD_GAP_TYPE || pkg.command > DataPackage.CMD_LANGUAGE) {
                    return null;
                }
                int value = pkg.getValue();
                if (value < 0) {
                    result = 1;
                } else {
                    settings.put(pkg.command, value);
                }
                break;
        }
        return new CommandBuilder(command, (byte) result).build();
    }

    /**
     * 把包中剩下的字节放到 target 的 offset 处；放不下时返回 1。
     */
    private static int store(DataPackage pkg, byte[] target, int offset, int total) {
        int length = pkg.remaining();
        if (target == null || target.length != total || offset < 0 || offset + length > total) {
            return 1;
        }
        System.arraycopy(pkg.readBytes(length), 0, target, offset, length);
        return DataPackage.RESULT_OK;
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /**
     * 当前的设置值，command 为设置命令（DataPackage.CMD_GAP_TYPE .. CMD_LANGUAGE）。
     */
    public int getSetting(int command) {
        return settings.get(command);
    }

    /**
     * 打印成功的各页（宽 widthDots 点），按收到的顺序。
     */
    public List<Bitmap> getPages() {
        return new ArrayList<>(pages);
    }

    /**
     * 把第 index 页保存为 PNG 文件。
     */
    public void savePage(int index, File png) throws IOException {
        try (OutputStream out = new FileOutputStream(png)) {
            pages.get(index).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * 最后收全的固件，没有时为 null。
     */
    public byte[] getFirmware() {
        return firmware;
    }

    /**
     * 收到的数据包：类型 -> 按序号排列的各个数据包的内容。
     */
    public Map<Integer, List<byte[]>> getDataPackages() {
        return new TreeMap<>(dataPackages);
    }

    /**
     * 下一页以 reason 失败（只一次）。
     */
    public void failNextPage(IDzPrinter.PrintFailReason reason) {
        failNext = reason;
    }
}
