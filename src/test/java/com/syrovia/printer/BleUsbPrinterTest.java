/*
 * Drives LPAPI against the PrinterStandIn device over BLE and USB. It covers discovery and
 * printing over BLE, and printing over USB HID with a disconnect on detach. It checks that a USB
 * device of another maker is ignored and that USB permission is asked for when missing. It checks
 * that the BLE channel closes each GATT link it opened and that a dropped BLE link is reported as
 * disconnected. recorder turns LPAPI callbacks into strings in events, await polls that list
 * through DzPrinterTest.await, and tearDown quits the API after each test.
 */
package com.syrovia.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.usb.*;
import android.os.Bundle;

import com.syrovia.ble.DataChannelBLE;
import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter.AddressType;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.stubs.PrinterStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.TimeUnit;

// BLE and USB printers through LPAPI, with the printer stand-in.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrinterStandIn.UsbIn.class)
public class BleUsbPrinterTest {
    static final String MAC = "12:34:56:78:9B:26";
    /**
     * A synchronized list, so callbacks adding entries and the test reading them do not race.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final LPAPI.Callback recorder = new LPAPI.Callback() {
        // Only discovery, state and print-progress callbacks are recorded, as strings such as
        // "state Disconnected" or "print Success". Progress info is ignored.
        public void onPrinterDiscovery(PrinterAddress address, Object arg) { events.add("found " + address.addressType + " " + arg); }
        public void onStateChange(PrinterAddress address, IDzPrinter.PrinterState state) { events.add("state " + state); }
        public void onProgressInfo(IDzPrinter.ProgressInfo info, Object arg) { }
        public void onPrintProgress(PrinterAddress a, IDzPrinter.PrintData d, IDzPrinter.PrintProgress progress, Object arg) { events.add("print " + progress); }
    };
    final LPAPI api = LPAPI.Factory.createInstance(recorder);

    @After
    public void tearDown() {
        api.quit();
    }

    void await(String event) throws InterruptedException {
        DzPrinterTest.await(events, event);
    }

    void printsWhole(PrinterStandIn printer, PrinterAddress address) throws Exception {
        assertTrue(api.openPrinterByAddressSync(address));
        Bitmap page = Bitmap.createBitmap(96, 30, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        for (int y = 0; y < 30; y++) page.setPixel(y * 3, y, Color.BLACK);
        assertTrue(api.printBitmap(page, null));
        await("print Success");
        assertTrue(page.sameAs(printer.getPages().get(0)));
    }

    @Test
    public void findsAndPrintsOverBle() throws Exception {
        PrinterStandIn printer = new PrinterStandIn("DT20 BLE", MAC, 203, 96).pairBle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(MAC), null, -70, 1));
        assertTrue(api.discovery());
        // Exactly one discovery event must arrive, for a BLE address with a signal of -55 or -70.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).matches("found BLE -(55|70)"));
        api.stopDiscovery();
        printsWhole(printer, new PrinterAddress(MAC, AddressType.BLE));
    }

    @Test
    public void printsOverUsbHidAndDisconnectsWhenUnplugged() throws Exception {
        ReflectionHelpers.setStaticField(DzPrinter.class, "usbMonitor", null); // one on this test's application
        PrinterStandIn printer = new PrinterStandIn("DT20 USB", MAC, 203, 96).plugUsb(true);
        // plugUsb(true) gives a device that the factory offers. Its USB name serves as the
        // address's macAddress field.
        assertTrue(IDzPrinter.Factory.hasUsbPrinter());
        PrinterAddress address = IDzPrinter.Factory.getUsbPrinter();
        assertEquals(printer.getUsbName(), address.macAddress);
        printsWhole(printer, address);
        // Detaching that same device by broadcast must bring the state back to Disconnected.
        UsbDevice device = DzPrinter.getUsbMonitor().findDeviceByName(address.macAddress, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        await("state Disconnected");
    }

    @Test
    public void usbDeviceOfAnotherMakerIsNeitherOfferedNorOpened() {
        // A device with a different vendor id and maker string is not offered by the factory and
        // cannot be opened by its name.
        PrinterStandIn other = new PrinterStandIn("Other", MAC, 203, 96).plugUsb(false, 0x1234, "Other maker");
        assertFalse(IDzPrinter.Factory.hasUsbPrinter());
        assertNull(IDzPrinter.Factory.getUsbPrinter());
        assertFalse(api.openPrinterByAddressSync(new PrinterAddress(other.getUsbName(), AddressType.USB)));
    }

    @Test
    public void usbPrinterWithoutPermissionIsAskedForItByThisApp() {
        PrinterStandIn printer = new PrinterStandIn("DT20 USB", MAC, 203, 96).plugUsb(true);
        Application app = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // With permission revoked, opening fails. A PendingIntent for the USB action must already
        // exist for this package, and FLAG_NO_CREATE checks for it without creating one.
        shadowOf(manager).revokePermission(manager.getDeviceList().get(printer.getUsbName()), app.getPackageName());
        assertFalse(api.openPrinterByAddressSync(new PrinterAddress(printer.getUsbName(), AddressType.USB)));
        // The grant comes back only to this app's own receiver.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent("com.syrovia.usb.action").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }

    @Test
    public void bleChannelClosesEachLinkItOpened() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        final List<BluetoothGatt> links = new ArrayList<>();
        // The interceptor records each GATT object that connect creates, in order, so each link
        // can be checked for closing separately.
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            public void onNewGattConnection(BluetoothGatt gatt) { links.add(gatt); }
        });
        DataChannelBLE ble = new DataChannelBLE(null) {
            public void onPacketReceived(DataPackage packet) { }
            public void setPrinterState(IDzPrinter.PrinterState state) { }
            public void onWriteResult(boolean success) { }
            public void onRssiChanged(int rssi) { }
        };
        ble.addListener(new DataHandler.Request(DataPackage.ANSWER)); // before any connection
        assertTrue(ble.connect(device));
        ble.close(); // at once
        // Closing right after connect must already have closed the first link.
        assertTrue(shadowOf(links.get(0)).isClosed());
        ShadowLooper.idleMainLooper();
        assertTrue(ble.connect(device));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the printer never answers
        // After ten idle seconds with no answer to the pending request, the second link must be
        // closed too.
        assertTrue(shadowOf(links.get(1)).isClosed());
    }

    @Test
    public void droppedBleLinkReportsDisconnected() throws Exception {
        PrinterStandIn printer = new PrinterStandIn("DT20 BLE", MAC, 203, 96).pairBle();
        Bundle options = new Bundle();
        options.putBoolean(IDzPrinter.PrintParamName.PRINT_BLE, true);
        LPAPI dual = LPAPI.Factory.createInstance(options, recorder);
        assertTrue(dual.openPrinterByAddressSync(new PrinterAddress(MAC, AddressType.DUAL)));
        printer.dropBle();
        await("state Disconnected");
        assertFalse(dual.isPrinterOpened());
        // Quit here, because tearDown quits only api.
        dual.quit();
    }
}
