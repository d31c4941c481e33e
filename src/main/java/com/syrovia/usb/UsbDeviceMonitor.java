/*
 * Watches for supported USB devices and reports them to a subclass through onDeviceAttached and
 * onDeviceDetached. The constructor registers two receivers: one for the system attach and detach
 * broadcasts, and one for this app's own permission-result action. An attach goes through
 * requestPermission, which calls onDeviceAttached at once if permission is already held and
 * otherwise asks the system; permissionReceiver then calls it when the grant arrives. The find
 * methods and static helpers wrap UsbManager calls, and they log any Throwable and return null in
 * its place.
 */
package com.syrovia.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.common.DzApplication;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ResourceIds;

import java.util.HashMap;

public abstract class UsbDeviceMonitor {

    /**
     * When true, permission is requested only while the application reports itself visible; read
     * from a boolean resource that defaults to true.
     */
    private boolean requireForeground;
    private Context context;

    @SuppressLint("WrongConstant")
    public UsbDeviceMonitor(Context context) {
        this.requireForeground = BarcodeWriter.getBooleanResource(ResourceIds.LanguageKeys.usbRequireForeground, true);
        this.context = context;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a USB service the constructor stops here and registers no receivers; the find
        // methods and requestPermission test usbManager for null first.
        if (usbManager == null) {
            return;
        }

        IntentFilter filter;

        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 34 a dynamically registered receiver must state whether it is exported; both
        // receivers here are registered as not exported.
        if (Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(attachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(attachReceiver, filter);
        }

        // This action must match the Intent wrapped in requestPermission's PendingIntent, because
        // that is the broadcast the system sends back with the permission result.
        filter = new IntentFilter("com.syrovia.usb.action");
        if (Build.VERSION.SDK_INT >= 34) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, filter);
        }
    }

    /**
     * Undoes both registrations made in the constructor.
     */
    public final void unregisterReceivers() {
        context.unregisterReceiver(attachReceiver);
        context.unregisterReceiver(permissionReceiver);
    }

    public final UsbManager usbManager;

    /**
     * Returns null rather than throwing, whether an argument is null or the open fails, so callers
     * only need to test for null.
     */
    public static UsbDeviceConnection openDevice(UsbManager usbManager, UsbDevice usbDevice) {
        if (usbManager == null || usbDevice == null)
            return null;
        try {
            return usbManager.openDevice(usbDevice);
        } catch (Throwable t) {
            UsbPrinterChannel.LOG.error(t.getMessage());
        }
        return null;
    }

    public static void closeConnection(UsbDeviceConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable t) {
            UsbPrinterChannel.LOG.error(t.getMessage());
        }
    }

    /**
     * Used as the channel's device address and as the key in findDeviceByName; null on null input
     * or error.
     */
    public static String getDeviceName(UsbDevice device) {
        if (device == null)
            return null;
        try {
            return device.getDeviceName();
        } catch (Throwable t) {
            UsbPrinterChannel.LOG.error(t.getMessage());
        }
        return null;
    }

    /**
     * Returns the first device, in the map's iteration order, that isSupportedDevice accepts, or
     * null if none does.
     */
    public final UsbDevice findFirstDevice() {
        if (usbManager == null)
            return null;
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList == null)
                return null;
            for (UsbDevice usbDevice : deviceList.values()) {
                if (isSupportedDevice(usbDevice)) {
                    return usbDevice;
                }
            }

            return null;
        } catch (Throwable t) {
            UsbPrinterChannel.LOG.error(t.getMessage());
        }
        return null;
    }

    /**
     * The name must match exactly before support is checked, so a device with that name that is
     * not supported gives null, not some other device.
     */
    public final UsbDevice findDeviceByName(String deviceName, boolean filtered) {
        if (usbManager == null || TextUtils.isEmpty(deviceName))
            return null;
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList == null)
                return null;
            for (UsbDevice usbDevice : deviceList.values()) {
                if (!StringUtils.isEqual(deviceName, UsbDeviceMonitor.getDeviceName(usbDevice)))
                    continue;
                if (isSupportedDevice(usbDevice)) {
                    return usbDevice;
                }
            }

            return null;
        } catch (Throwable t) {
            UsbPrinterChannel.LOG.error(t.getMessage());
        }
        return null;
    }

    /**
     * Some model prefixes are first folded into a family prefix: the five-character forms keep the
     * text from index 5 on, and the nine-character PLUS forms keep it from index 9. A PLUS name
     * never matches the shorter tests, because in those tests the space must follow the digits
     * directly.
     */
    public final UsbDevice findDeviceByProductName(String productName, boolean filtered) {
        if (usbManager == null)
            return null;
        try {
            if (!TextUtils.isEmpty(productName)) {
                if (StringUtils.startsWithIgnoreCase(productName, "DP23 ")
                        || StringUtils.startsWithIgnoreCase(productName, "DP26 ")
                        || StringUtils.startsWithIgnoreCase(productName, "DP27 ")
                        || StringUtils.startsWithIgnoreCase(productName, "DP28 ")
                        ) {
                    productName = "DP20 " + productName.substring(5);
                } else if (StringUtils.startsWithIgnoreCase(productName, "DT60 ")
                        || StringUtils.startsWithIgnoreCase(productName, "DT63 ")
                        || StringUtils.startsWithIgnoreCase(productName, "DT66 ")
                        ) {
                    productName = "DT20 " + productName.substring(5);
                } else if (StringUtils.startsWithIgnoreCase(productName, "DT60PLUS ")
                        || StringUtils.startsWithIgnoreCase(productName, "DT63PLUS ")
                        || StringUtils.startsWithIgnoreCase(productName, "DT66PLUS ")
                        ) {
                    productName = "DT20PLUS " + productName.substring(9);
                }
            }
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList == null)
                return null;
            for (UsbDevice usbDevice : deviceList.values()) {
                // An empty product name returns the first device, a supported one when filtered.
                if (TextUtils.isEmpty(productName) && (!filtered || isSupportedDevice(usbDevice))) {
                    return usbDevice;
                }
                if (StringUtils.startsWithIgnoreCase(usbDevice.getProductName(), productName)
                        && isSupportedDevice(usbDevice)) {
                    return usbDevice;
                }
            }

            return null;
        } catch (Throwable t) {
            UsbPrinterChannel.LOG.error(t.getMessage());
        }
        return null;
    }

    /**
     * True means the device was already permitted or a request was sent, not that permission was
     * granted. False for null input, when the foreground rule blocks the request, or when a call
     * throws.
     */
    public final boolean requestPermission(UsbDevice usbDevice) {
        if (usbDevice != null && usbManager != null) {
            if (DzApplication.getVisibility() == DzApplication.Visibility.Visible || !requireForeground) {
                try {
                    if (usbManager.hasPermission(usbDevice)) {
                        onDeviceAttached(usbDevice);
                    } else {
                        // Request code 0 with a fixed action makes repeated calls reuse one
                        // PendingIntent. setPackage keeps the broadcast inside this app, and
                        // FLAG_MUTABLE lets the system add the device and grant extras.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                                new Intent("com.syrovia.usb.action").setPackage(context.getPackageName()),
                                PendingIntent.FLAG_MUTABLE);
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    }
                    return true;
                } catch (Throwable t) {
                    UsbPrinterChannel.LOG.error(t.getMessage());
                    return false;
                }
            }
        }

        return false;
    }

    protected abstract void onDeviceAttached(UsbDevice usbDevice);

    protected abstract void onDeviceDetached(UsbDevice usbDevice);

    /**
     * && binds before ||, so the product-ID range applies only to the first vendor ID, and the
     * second vendor ID accepts any product. Either way, the upper-cased manufacturer string must
     * contain one of the listed names; a null manufacturer becomes empty and fails.
     */
    public boolean isSupportedDevice(UsbDevice usbDevice) {
        if (usbDevice == null)
            return false;

        int vendor = usbDevice.getVendorId();
        int product = usbDevice.getProductId();
        if (vendor == 1155 && product >= 23040 && product < 23295
                || vendor == 13619) {
            String manufacturerName = StringUtils.nullToEmpty(StringUtils.toUpperCase(usbDevice.getManufacturerName()));
            if (manufacturerName.indexOf("DETONG") >= 0
                    || manufacturerName.indexOf("SYROVIA") >= 0
                    || manufacturerName.indexOf("YINLIFUN") >= 0
                    || manufacturerName.indexOf("INNIFUN") >= 0
                    || manufacturerName.indexOf("PINGJIANG") >= 0
                    || manufacturerName.indexOf("PINGDONG") >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * On attach, a supported device only gets a permission request, and onDeviceAttached comes
     * later from requestPermission or permissionReceiver. On detach, a supported device goes
     * straight to onDeviceDetached.
     */
    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isSupportedDevice(usbDevice)) {
                    requestPermission(usbDevice);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isSupportedDevice(usbDevice)) {
                    onDeviceDetached(usbDevice);
                }
            }
        }
    };

    /**
     * Besides the grant flag, hasPermission and support are checked again before onDeviceAttached
     * is called.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (usbManager.hasPermission(usbDevice) && isSupportedDevice(usbDevice)) {
                    onDeviceAttached(usbDevice);
                }
            }
        }
    };
}
