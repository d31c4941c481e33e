package com.syrovia.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.syrovia.common.DzApplication;
import com.syrovia.data.DataPackage;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter.PrintParamName;
import com.syrovia.printer.IDzPrinter.PrintParamValue;
import com.syrovia.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

// The engine through LPAPI, with the printer stand-in over classic Bluetooth.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DzPrinterTest {
    /**
     * The NFC test writes these six bytes into its tag payload in reverse order.
     */
    static final String MAC = "12:34:56:78:9B:25";
    /**
     * Synchronized so that callbacks arriving off the test thread can add entries while the test
     * reads them.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final PrinterStandIn printer;
    final LPAPI api;
    /**
     * Its callbacks reach the Recorder given to LPAPI: the tests that print through engine and
     * then await "print ..." events rely on this.
     */
    final IDzPrinter2 engine = DzPrinter.getInstance();

    /**
     * Turns the callbacks the tests check into strings; the progress-info, parameter-setting and
     * data-sending callbacks record nothing.
     */
    class Recorder implements LPAPI.Callback, IDzPrinter2.IDzPrinterCallback2 {
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object arg) { events.add("found " + address.shownName + " " + arg); }
        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) { events.add("state " + state); }
        public void onProgressInfo(IDzPrinter.ProgressInfo info, Object arg) { }
        public void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData data, IDzPrinter.PrintProgress progress, Object arg) {
            // Only final outcomes are kept, meaning progresses ordered at or after Success. A
            // failure reads like "print 5 Failed No_Paper", and a success carries a null arg, as
            // in "print 2 Success null".
            if (progress.ordinal() >= IDzPrinter.PrintProgress.Success.ordinal()) events.add("print " + data.pageKey + " " + progress + " " + arg);
        }
        public void onBondProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress progress) { events.add("bond " + progress); }
        public void onSetParamProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress progress) { }
        public void onSendDataProgress(com.syrovia.data.DataPackages.Group data, IDzPrinter.GeneralProgress progress) { }
        public void onPrinterParamChanged(IDzPrinter.PrinterAddress address, IDzPrinter2.PrinterParam oldParam, IDzPrinter2.PrinterParam newParam) {
            // Only the darkness is recorded; setPrinterParamAndUpgrade expects "darkness 5->12"
            // after raising the density to 12.
            events.add("darkness " + oldParam.printDarkness + "->" + newParam.printDarkness);
        }
    }

    /**
     * The headset's bond list is set first because pairBluetooth copies the bonded set and adds
     * the printer to it; set afterwards, it would replace the set and drop the printer. The
     * headset gets a name but no device type, and findsPairedPrintersOnly expects it to be left
     * out.
     */
    public DzPrinterTest() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:5F");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(headset)));
        printer = new PrinterStandIn("DT20 Stand-in", MAC, 203, 384).pairBluetooth();
        api = LPAPI.Factory.createInstance(new Recorder());
    }

    @After
    public void tearDown() {
        api.quit();
    }

    void await(String event) throws InterruptedException {
        await(events, event);
    }

    /**
     * Polls for up to 500 rounds of about 10 ms, some five seconds in all. Each round idles
     * Robolectric's main looper so that callbacks posted to it run while the test thread waits. On
     * failure, the message lists every event seen, in order.
     */
    static void await(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    /**
     * Pixel i goes to x = i % 100, y = i / 100, so i = 3999 lands on (99, 39): the left 100
     * columns are black over all 40 rows.
     */
    static Bitmap blackLeftHalf() {
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < 4000; i++) bitmap.setPixel(i % 100, i / 100, Color.BLACK);
        return bitmap;
    }

    /**
     * Color.GRAY has red 0x88 (136), so grey counts as white here.
     */
    static boolean black(Bitmap page, int x, int y) {
        return Color.red(page.getPixel(x, y)) < 128;
    }

    @Test
    public void findsPairedPrintersOnly() {
        assertEquals("DT20 Stand-in", api.getAllPrinters(null));
        assertEquals("DT20 Stand-in", api.getFirstPrinter("DT20"));
        assertEquals("", api.getFirstPrinter("Headset"));
        assertFalse(api.openPrinter("Headset"));
    }

    @Test
    public void opensSyncAndReportsWhatThePrinterAnswered() {
        assertTrue(api.openPrinterSync(null));
        assertTrue(api.isPrinterOpened());
        assertEquals("DT20 Stand-in", api.getPrinterName());
        assertEquals(MAC, api.getPrinterInfo().deviceAddress);
        assertEquals(384, api.getPrinterInfo().deviceWidth);
    }

    @Test
    public void opensAsyncAndCloses() throws Exception {
        assertTrue(api.openPrinter("DT20 Stand-in"));
        await("state Connected");
        // No state may be reported before Connecting for an asynchronous open.
        assertEquals("state Connecting", events.get(0));
        api.closePrinter();
        await("state Disconnected");
        Thread.sleep(100); // the stand-in puts a new socket in place of the closed one
        assertTrue(api.reopenPrinterSync());
    }

    @Test
    public void cancelStopsAPendingOpen() throws Exception {
        android.bluetooth.BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(PrinterStandIn.SPP_UUID);
        shadowOf(socket).blockConnect();
        assertTrue(api.openPrinter("DT20 Stand-in"));
        await("state Connecting");
        // Cancelled while connect is blocked: after unblocking, the open must end Disconnected and
        // never reach Connected.
        api.cancel();
        shadowOf(socket).unblockConnect();
        await("state Disconnected");
        assertFalse(events.contains("state Connected"));
    }

    @Test
    public void closeEndsAPendingOpenAtOnce() throws Exception {
        final android.bluetooth.BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(PrinterStandIn.SPP_UUID);
        shadowOf(socket).blockConnect();
        // Unblocks only after 1.5 s, which is later than close must return and earlier than the
        // end of the 2 s sleep.
        new Thread(() -> { try { Thread.sleep(1500); } catch (InterruptedException e) { } shadowOf(socket).unblockConnect(); }).start();
        assertTrue(api.openPrinter("DT20 Stand-in"));
        await("state Connecting");
        long start = System.currentTimeMillis();
        // The 300 ms wait and the close together must stay under 1 s, so close has about 700 ms
        // and cannot wait for the unblock at 1.5 s.
        assertFalse(api.waitPrinterState(IDzPrinter.PrinterState.Connected, 300));
        api.closePrinter();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals("state Disconnected", events.get(events.size() - 1));
        // Sleeps past the unblock: the connect that finishes late must not produce a Connected
        // event after the close.
        Thread.sleep(2000);
        assertFalse(events.contains("state Connected"));
    }

    @Test
    public void discoveryReportsThePrinter() throws Exception {
        assertTrue(api.discovery());
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        // The same device is broadcast twice, yet exactly one event is expected, and the RSSI of
        // -60 arrives as the callback's arg.
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        await("found DT20 Stand-in -60");
        assertEquals(1, events.size());
        api.stopDiscovery();
    }

    @Test
    public void settingsReachThePrinter() {
        assertTrue(api.openPrinterSync(null));
        api.setPrintDarkness(9);
        api.setPrintPageGapLength(0x12345);
        assertEquals(9, printer.getSetting(DataPackage.CMD_DARKNESS));
        assertEquals(0x12345, printer.getSetting(DataPackage.CMD_GAP_LENGTH));
    }

    @Test
    public void printsBitmapsWhereTheAlignmentSays() throws Exception {
        // Printing before any printer is opened returns false.
        assertFalse(api.printBitmap(blackLeftHalf(), null));
        assertTrue(api.openPrinterSync(null));
        Bundle left = new Bundle();
        left.putInt(PrintParamName.PRINT_ALIGNMENT, PrintParamValue.PRINT_ALIGNMENT_LEFT);
        left.putInt(PrintParamName.PAGE_KEY, 1);
        assertTrue(api.printBitmap(blackLeftHalf(), left));
        Bundle right = new Bundle();
        right.putInt(PrintParamName.PRINT_ALIGNMENT, PrintParamValue.PRINT_ALIGNMENT_RIGHT);
        right.putInt(PrintParamName.PRINT_COPIES, 2);
        right.putInt(PrintParamName.PAGE_KEY, 2);
        assertTrue(api.printBitmap(blackLeftHalf(), right));
        // Key 2 asks for 2 copies, so three pages are stored: key 1's, then two copies of key 2.
        await("print 2 Success null");
        List<Bitmap> pages = printer.getPages();
        assertEquals(3, pages.size());
        // Left alignment puts the 200-dot image at x 0, so columns 0..99 are black and column 100
        // is white.
        assertTrue(black(pages.get(0), 5, 20) && black(pages.get(0), 99, 39) && !black(pages.get(0), 100, 20));
        // Right alignment on the 384-dot head starts the image at 384 - 200 = 184, so its black
        // half covers 184..283 and 300 is white.
        assertTrue(black(pages.get(1), 184, 0) && !black(pages.get(1), 183, 0) && !black(pages.get(1), 300, 0));
        assertEquals(40, pages.get(2).getHeight());
    }

    /**
     * Starts from left alignment and the page key, then puts each String key with the Integer that
     * follows it; the arguments must alternate key and value.
     */
    static Bundle options(int pageKey, Object... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putInt(PrintParamName.PAGE_KEY, pageKey);
        bundle.putInt(PrintParamName.PRINT_ALIGNMENT, PrintParamValue.PRINT_ALIGNMENT_LEFT);
        for (int i = 0; i < keyValues.length; i += 2) bundle.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
        return bundle;
    }

    @Test
    public void printOptionsTransformThePage() throws Exception {
        assertTrue(api.openPrinterSync(null));
        Bitmap bitmap = blackLeftHalf(); // the right half is grey
        // Grey fills x 100..199 over all 40 rows; at the default threshold it prints white, as
        // page 0 at x 5 shows.
        for (int i = 0; i < 4000; i++) bitmap.setPixel(100 + i % 100, i / 100, Color.GRAY);
        api.printBitmap(bitmap, options(11, PrintParamName.HOR_FLIP, 1));
        api.printBitmap(bitmap, options(12, PrintParamName.IMAGE_THRESHOLD, 200, PrintParamName.LEFT_MARGIN_01MM, 100,
                PrintParamName.GAP_LENGTH_PX, 203));
        api.printBitmap(bitmap, options(13, PrintParamName.ANTI_COLOR, 1, PrintParamName.PRINT_DIRECTION, 90, PrintParamName.PRINT_DPI, 406));
        await("print 13 Success null");
        List<Bitmap> pages = printer.getPages();
        // The flip moves the black half to x 100..199 and the grey half, printed white, to 0..99.
        assertTrue(!black(pages.get(0), 5, 5) && black(pages.get(0), 105, 5) && black(pages.get(0), 199, 5));
        // The margin value 100 shifts the image 8 dots, about 1 mm at 203 DPI, so the image spans
        // 8..207. Threshold 200 lies above grey's 136, so the grey half prints black as well.
        assertTrue(!black(pages.get(1), 7, 5) && black(pages.get(1), 8, 5) && black(pages.get(1), 207, 5) && !black(pages.get(1), 208, 5));
        // 203 px at 203 DPI is one inch, 25.4 mm, which reaches the printer as 2540.
        assertEquals(2540, printer.getSetting(DataPackage.CMD_GAP_LENGTH));
        // Drawn at 406 DPI and printed at 203, the 200 by 40 image halves to 100 by 20; turned 90
        // degrees, it becomes 20 wide and 100 high.
        assertEquals(100, pages.get(2).getHeight());
        // Inverted, the former black half prints white at the top and the grey half prints black
        // at the bottom; x 30 lies right of the 20-dot-wide image.
        assertTrue(!black(pages.get(2), 10, 10) && black(pages.get(2), 10, 90) && !black(pages.get(2), 30, 90));
    }

    @Test
    public void printsCommittedJobsAndTemplates() throws Exception {
        assertTrue(api.openPrinterSync(null));
        // The numbers match millimetres: 48 by 10 mm at 203 DPI is about 384 by 80 dots, and the
        // 10 mm square fills about 80 dots, as page 0's checks show.
        assertTrue(api.startJob(48, 10, 0));
        assertTrue(api.fillRectangle(0, 0, 10, 10));
        Bundle job = new Bundle();
        job.putInt(PrintParamName.PAGE_KEY, 3);
        assertTrue(api.commitJobWithParam(job));
        await("print 3 Success null");
        // By these numbers the template is in hundredths of a millimetre. 4800 by 500 is 48 by 5
        // mm, about 384 by 40 dots. The rectangle, filled with a default Paint's black, starts
        // near dot 304, so page 1 is black at 340 and white at 200.
        assertTrue(engine.print(new PrintTemplate() {
            public int getWidth() { return 4800; }
            public int getHeight() { return 500; }
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Paint paint = new android.graphics.Paint();
                canvas.drawRect(3800, 0, 4800, 500, paint);
            }
        }, null));
        for (int i = 0; i < 500 && printer.getPages().size() < 2; i++) Thread.sleep(10);
        Bundle hiRes = new Bundle();
        hiRes.putInt(PrintParamName.PRINT_DPI, 406); // drawn at 406 DPI, printed at the printer's 203
        LPAPI api406 = LPAPI.Factory.createInstance(hiRes, new Recorder());
        // At 406 DPI the 5 mm square is drawn about 80 px wide and prints about 40 dots wide. Page
        // 2 is therefore black at 38 and white at 42, and its 10 mm height is still 80 dots.
        assertTrue(api406.startJob(48, 10, 0) && api406.fillRectangle(0, 0, 5, 5));
        job.putInt(PrintParamName.PAGE_KEY, 4);
        assertTrue(api406.commitJobWithParam(job));
        await("print 4 Success null");
        List<Bitmap> pages = printer.getPages();
        assertEquals(80, pages.get(2).getHeight());
        assertTrue(black(pages.get(2), 38, 38) && !black(pages.get(2), 42, 20));
        assertEquals(80, pages.get(0).getHeight());
        assertTrue(black(pages.get(0), 40, 40) && !black(pages.get(0), 120, 40));
        assertEquals(40, pages.get(1).getHeight());
        assertTrue(black(pages.get(1), 340, 20) && !black(pages.get(1), 200, 20));
    }

    @Test
    public void eachJobPrintsThePagesAndOptionsItWasCommittedWith() throws Exception {
        assertTrue(api.openPrinterSync(null));
        Bundle job = options(20, PrintParamName.HOR_FLIP, 1);
        // One bundle serves all three jobs, and HOR_FLIP is cleared after each commit, so only a
        // job that keeps the options it was committed with gets flipped, and only the first does.
        for (int i = 1; i <= 3; i++) {
            assertTrue(api.startJob(48, 10, 0) && api.fillRectangle(0, 0, 10 * i, 10));
            job.putInt(PrintParamName.PAGE_KEY, 20 + i);
            assertTrue(api.commitJobWithParam(job));
            job.putInt(PrintParamName.HOR_FLIP, 0);
        }
        await("print 23 Success null");
        List<Bitmap> pages = printer.getPages();
        // Job 1's 10 mm bar, flipped, sits at the right end of the 384-dot page, about 304..383.
        assertTrue(black(pages.get(0), 380, 40) && !black(pages.get(0), 5, 40));
        // Jobs 2 and 3 are not flipped: their bars end at about 20 mm ≈ 160 dots and 30 mm ≈ 240
        // dots.
        assertTrue(black(pages.get(1), 157, 40) && !black(pages.get(1), 162, 40));
        assertTrue(black(pages.get(2), 237, 40) && !black(pages.get(2), 242, 40));
        // A print whose page list is empty returns false.
        assertFalse(engine.print(() -> Collections.<Bitmap>emptyList(), null));
    }

    @Test
    public void commandsDuringAPageLeaveItWhole() throws Exception {
        assertTrue(api.openPrinterSync(null));
        Bitmap board = Bitmap.createBitmap(384, 160, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[384 * 160];
        // Pixel i sits at x = i % 384, y = i / 384 and is black when x / 8 + y / 8 is even, giving
        // 8-dot squares; for example, (8, 0) is white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (i % 384 / 8 + i / 384 / 8) % 2 == 0 ? Color.BLACK : Color.WHITE;
        board.setPixels(pixels, 0, 384, 0, 0, 384, 160);
        assertTrue(api.printBitmap(board, options(30)));
        int sent = 0;
        while (printer.getPages().isEmpty() && sent < 300) api.setPrintDarkness(1 + sent++ % 9);
        await("print 30 Success null");
        // sameAs needs every dot to match, so no command may break the page's data.
        assertTrue(board.sameAs(printer.getPages().get(0)));
        // The call made with sent = k sets 1 + k % 9 and leaves sent at k + 1, so the last value
        // is 1 + (sent - 1) % 9; with sent = 10, that is 1.
        assertEquals(1 + (sent - 1) % 9, printer.getSetting(DataPackage.CMD_DARKNESS));
    }

    @Test
    public void aLabelDrawnBeforeOpeningPrintsAtTrueSize() throws Exception {
        PrinterStandIn hiRes = new PrinterStandIn("DT30 Stand-in", "12:34:56:78:9B:27", 300, 576).pairBluetooth();
        assertTrue(api.startJob(40, 12, 0) && api.fillRectangle(0, 0, 10, 12)); // drawn at 203 DPI
        assertTrue(api.openPrinterSync("DT30 Stand-in"));
        assertTrue(api.commitJobWithParam(options(40)));
        await("print 40 Success null");
        Bitmap page = hiRes.getPages().get(0);
        // 12 mm at 300 DPI is 12 × 300 / 25.4 ≈ 142 dots, and the 10 mm bar ends near dot 118,
        // between the checks at 116 and 120.
        assertEquals(142, page.getHeight());
        assertTrue(black(page, 116, 70) && !black(page, 120, 70));
    }

    @Test
    public void anAppsOwnDocumentPrintsDotForDot() throws Exception {
        assertTrue(api.openPrinterSync(null));
        final Bitmap page = blackLeftHalf();
        page.setDensity(160); // the screen's density, not a printer's DPI
        assertTrue(engine.print(() -> Collections.singletonList(page), options(41)));
        await("print 41 Success null");
        Bitmap printed = printer.getPages().get(0);
        // Printed dot for dot: the page is still 40 high and the black half ends at column 99, so
        // density 160 does not rescale it.
        assertEquals(40, printed.getHeight());
        assertTrue(black(printed, 99, 20) && !black(printed, 100, 20));
    }

    @Test
    public void failedAndCancelledPages() throws Exception {
        assertTrue(api.openPrinterSync(null));
        // Only the next page fails, reaching the Recorder as Failed with No_Paper as the arg.
        printer.failNextPage(IDzPrinter.PrintFailReason.No_Paper);
        Bundle first = new Bundle();
        first.putInt(PrintParamName.PAGE_KEY, 5);
        assertTrue(api.printBitmap(blackLeftHalf(), first));
        Bundle second = new Bundle();
        second.putInt(PrintParamName.PAGE_KEY, 6);
        assertTrue(api.printBitmap(blackLeftHalf(), second));
        // Key 6 is cancelled while still queued, so it reports Cancelled, and neither key 5 nor
        // key 6 leaves a page.
        engine.cancel(6);
        engine.cancel(7); // not queued: a later print with this key prints
        await("print 5 Failed No_Paper");
        await("print 6 Failed Cancelled");
        assertEquals(0, printer.getPages().size());
        second.putInt(PrintParamName.PAGE_KEY, 7);
        assertTrue(api.printBitmap(blackLeftHalf(), second));
        await("print 7 Success null");
    }

    @Test
    public void setPrinterParamAndUpgrade() throws Exception {
        assertTrue(api.openPrinterSync(null));
        Bundle params = new Bundle();
        params.putInt(IDzPrinter2.PrinterParamName.PRINT_DENSITY, 12);
        assertTrue(engine.setPrinterParam(params));
        assertTrue(events.contains("darkness 5->12"));
        assertTrue(engine.refreshPrinterParam());
        assertEquals(12, engine.getPrinterParam().printDarkness);

        File firmware = File.createTempFile("firmware", ".bin");
        byte[] bytes = new byte[10000];
        // Byte i is the low 8 bits of i × 7, so the 10000 bytes vary and a block stored at the
        // wrong offset would not compare equal.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(firmware.toPath(), bytes);
        final List<Object> progress = new ArrayList<>();
        // Every progress step is collected; the last one must be Success.
        assertTrue(engine.upgrade(firmware.getPath(), (p, arg) -> progress.add(p)));
        assertTrue(java.util.Arrays.equals(bytes, printer.getFirmware()));
        assertEquals(IDzPrinter.GeneralProgress.Success, progress.get(progress.size() - 1));
        // A path with no file returns false.
        assertFalse(engine.upgrade(firmware.getPath() + ".missing"));
    }

    /**
     * Wraps payload in one MIME record of type "a/b" inside an ACTION_NDEF_DISCOVERED intent.
     */
    static Intent nfc(byte[] payload) {
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "a/b".getBytes(), new byte[0], payload));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @Test
    public void nfcTagConnectsToItsPrinter() throws Exception {
        byte[] payload = new byte[30];
        payload[0] = (byte) 0xAA;
        payload[1] = 27;
        byte[] mac = {0x25, (byte) 0x9B, 0x78, 0x56, 0x34, 0x12};
        System.arraycopy(mac, 0, payload, 2, 6);
        payload[15] = 0x10;
        System.arraycopy("DT20".getBytes(), 0, payload, 24, 4);
        payload[29] = (byte) 0xBB;
        assertTrue(engine.onNfcDiscovery(nfc(payload)));
        await("state Connected");
        assertEquals(MAC, api.getPrinterInfo().deviceAddress);
        // With only the last byte changed from 0xBB to 0, the same payload is refused.
        payload[29] = 0;
        assertFalse(engine.onNfcDiscovery(nfc(payload)));
    }

    @Test
    public void bondReportsProgress() throws Exception {
        String address = "12:34:56:78:9A:26";
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setCreatedBond(true);
        assertTrue(engine.bond(address, "0000"));
        await("bond Start");
        // Only this bonded broadcast turns the reported Start into Success.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        await("bond Success");
    }

    @Test
    public void hidingTheAppClosesTheLinkWhenAutoDisconnectIsOn() throws Exception {
        assertTrue(api.openPrinterSync(null));
        IDzPrinter.Factory.enableAutoDisconnect(true);
        // With auto-disconnect on, dispatching Hidden closes the open link; the setting is turned
        // off again below.
        DzApplication.dispatcher.dispatch(2, DzApplication.Visibility.Hidden);
        await("state Disconnected");
        IDzPrinter.Factory.enableAutoDisconnect(false);
    }
}
