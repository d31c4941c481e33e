package com.syrovia.example;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.stubs.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例：像应用一样用 LPAPI 打印一张标签。
 * <p>
 * Example: prints one label the way an app would. It runs under Robolectric with the printer
 * stand-in (a paired classic Bluetooth printer, 203 DPI, 48 mm wide) in place of a real printer:
 * create LPAPI with a callback, open the printer by name, draw text, a barcode and a QR code,
 * commit the job, wait for the print to finish and save the printed page as a PNG.
 * Run it with {@code mvn -B -q test -Pexample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintLabelExample {
    @Test
    public void printLabel() throws Exception {
        // The device: a stand-in printer paired over classic Bluetooth.
        PrinterStandIn printer = new PrinterStandIn("Label-Printer", "12:34:56:78:9B:25", 203, 384).pairBluetooth();

        // The app: create LPAPI with a callback that tells when the print has finished.
        final CountDownLatch printed = new CountDownLatch(1);
        final IDzPrinter.PrintProgress[] result = new IDzPrinter.PrintProgress[1];
        LPAPI api = LPAPI.Factory.createInstance(new LPAPI.Callback() {
            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, Object arg) {
            }

            @Override
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo info, Object arg) {
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress address, IDzPrinter.PrintData printData,
                    IDzPrinter.PrintProgress progress, Object arg) {
                if (progress == IDzPrinter.PrintProgress.Success || progress == IDzPrinter.PrintProgress.Failed) {
                    result[0] = progress;
                    printed.countDown();
                }
            }
        });
        if (!api.openPrinterSync("Label-Printer")) {
            throw new IllegalStateException("cannot open the printer");
        }

        // A 48 x 30 mm label (sizes in mm): text, a Code 128 barcode and a QR code.
        api.startJob(48, 30, 0);
        api.drawText("Syrovia label 标签", 2, 1, 44, 5, 4, LPAPI.FontStyle.BOLD);
        api.draw1DBarcode("SY-12345", LPAPI.BarcodeType.CODE_128, 2, 8, 28, 14, 10);
        api.draw2DQRCode("https://example.com/q?id=42", 32, 8, 14);
        api.commitJob();
        if (!printed.await(30, TimeUnit.SECONDS) || result[0] != IDzPrinter.PrintProgress.Success) {
            throw new IllegalStateException("print did not succeed: " + result[0]);
        }
        api.quit();

        File png = new File("target/example-label.png");
        printer.savePage(0, png);
        System.out.println("Printed a 48 x 30 mm label (text, Code 128 barcode, QR code) on \"" + printer.name
                + "\"; the printed page is " + png.getAbsolutePath());
    }
}
