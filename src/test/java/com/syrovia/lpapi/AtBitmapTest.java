package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

// Sizes in mm; without a printer the pages are drawn at 203 DPI (8 px per mm).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtBitmapTest {
    private final LPAPI api = LPAPI.Factory.createInstance();

    private static String decode(Bitmap page, int x, int y, int w, int h) throws Exception {
        int[] pixels = new int[w * h];
        page.getPixels(pixels, 0, w, x, y, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static boolean black(Bitmap page, int x, int y) {
        return Color.red(page.getPixel(x, y)) < 128;
    }

    private Bitmap onlyPage() {
        List<Bitmap> pages = api.getJobPages();
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    @Test
    public void textBarcodeAndQrCodeDecode() throws Exception {
        assertTrue(api.startJob(50, 30, 0));
        assertTrue(api.drawText("Label 标签", 2, 1, 46, 5, 4, LPAPI.FontStyle.BOLD));
        assertTrue(api.draw1DBarcode("SY-12345", LPAPI.BarcodeType.CODE_128, 2, 7, 30, 12, 9));
        assertTrue(api.draw2DQRCode("https://example.com/q?id=42", 34, 7, 14));
        Bitmap page = onlyPage();
        assertEquals(400, page.getWidth());
        assertEquals(240, page.getHeight());
        int dark = 0;
        for (int x = 16; x < 384; x++) {
            for (int y = 8; y < 48; y++) {
                dark += black(page, x, y) ? 1 : 0;
            }
        }
        assertTrue(dark > 200);
        assertEquals("SY-12345", decode(page, 0, 50, 264, 50));
        assertEquals("https://example.com/q?id=42", decode(page, 264, 48, 136, 136));
    }

    @Test
    public void filledRectangleLandsOnItsPixels() {
        api.startJob(50, 30, 0);
        assertTrue(api.fillRectangle(10, 5, 20, 10));
        Bitmap page = onlyPage();
        int count = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                count += black(page, x, y) ? 1 : 0;
            }
        }
        assertEquals(160 * 80, count, 250);
        assertTrue(black(page, 81, 41) && black(page, 238, 118));
        assertTrue(!black(page, 78, 60) && !black(page, 241, 60) && !black(page, 120, 38) && !black(page, 120, 121));
    }

    @Test
    public void imageFromFileIsDrawn() throws Exception {
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        api.startJob(50, 30, 0);
        assertTrue(api.drawImageWithActualSize(file.getPath(), 5, 5));
        assertFalse(api.drawImage(file.getPath() + ".missing", 5, 5, 10, 10));
        Bitmap page = onlyPage();
        assertTrue(black(page, 41, 41) && black(page, 78, 58));
        assertTrue(!black(page, 41, 62) && !black(page, 82, 41));
    }

    @Test
    public void drawTextWithoutJobFails() {
        assertFalse(api.drawText("text", 0, 0, 10, 5, 3));
    }
}
