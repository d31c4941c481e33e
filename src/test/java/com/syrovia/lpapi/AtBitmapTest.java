/*
 * Draws onto LPAPI job pages without a printer and inspects the resulting bitmaps at 8 px per mm.
 * It decodes text, 1D codes and QR codes with ZXing, and counts or bounds black pixels. A pixel
 * counts as black when its red channel is below 128. ink returns the bounding box of the black
 * pixels, and assertInk compares it within 2 px. Each startJob begins a fresh page, and onlyPage
 * requires the job to hold exactly one page.
 */
package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

// Sizes in mm; without a printer the pages are drawn at 203 DPI (8 px per mm).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtBitmapTest {
    /**
     * JUnit creates a new test object for each test, so each test gets its own LPAPI instance,
     * made without a callback.
     */
    private final LPAPI api = LPAPI.Factory.createInstance();

    private static String decode(Bitmap page, int x, int y, int w, int h) throws Exception {
        // Copies the given rectangle out of the page with stride w, so ZXing sees only that
        // region. decode throws if no code is found there.
        int[] pixels = new int[w * h];
        page.getPixels(pixels, 0, w, x, y, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static boolean black(Bitmap page, int x, int y) {
        return Color.red(page.getPixel(x, y)) < 128;
    }

    // Asserts the bounds of the page's black pixels (left, top, right, bottom), within 2 px.
    private static void assertInk(Bitmap page, int... edges) {
        Rect r = ink(page);
        int[] got = { r.left, r.top, r.right, r.bottom };
        for (int i = 0; i < 4; i++) {
            assertEquals(r.toString(), edges[i], got[i], 2);
        }
    }

    private static Rect ink(Bitmap page) {
        // Starts inverted, with left and top at the page size and right and bottom at 0, so the
        // first black pixel sets all four edges. A page with no ink returns this inverted
        // rectangle.
        Rect r = new Rect(page.getWidth(), page.getHeight(), 0, 0);
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                if (black(page, x, y)) {
                    // Right and bottom are exclusive, hence x + 1 and y + 1.
                    r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x + 1), Math.max(r.bottom, y + 1));
                }
            }
        }
        return r;
    }

    private Bitmap onlyPage() {
        List<Bitmap> pages = api.getJobPages();
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    @Test
    public void textBarcodeAndQrCodeDecode() throws Exception {
        // A 50 x 30 mm page at 8 px per mm is 400 x 240 px.
        assertTrue(api.startJob(50, 30, 0));
        assertTrue(api.drawText("Label 标签", 2, 1, 46, 5, 4, LPAPI.FontStyle.BOLD));
        assertTrue(api.draw1DBarcode("SY-12345", LPAPI.BarcodeType.CODE_128, 2, 7, 30, 12, 9));
        assertTrue(api.draw2DQRCode("https://example.com/q?id=42", 34, 7, 14));
        Bitmap page = onlyPage();
        assertEquals(400, page.getWidth());
        assertEquals(240, page.getHeight());
        int dark = 0;
        // The text box at (2,1) mm, 46 x 5 mm, covers x 16..384 and y 8..48 px. More than 200
        // black pixels there shows the text was drawn.
        for (int x = 16; x < 384; x++) {
            for (int y = 8; y < 48; y++) {
                dark += black(page, x, y) ? 1 : 0;
            }
        }
        assertTrue(dark > 200);
        // The 1D barcode spans x 16..256 px from y 56 px and is read from a strip across its upper
        // part. The QR box, 272..384 by 56..168 px, lies inside its 264..400 by 48..184 region, so
        // each decode sees only one code.
        assertEquals("SY-12345", decode(page, 0, 50, 264, 50));
        assertEquals("https://example.com/q?id=42", decode(page, 264, 48, 136, 136));
    }

    @Test
    public void filledRectangleLandsOnItsPixels() {
        api.startJob(50, 30, 0);
        // A 20 x 10 mm rectangle at (10,5) mm spans x 80..240 and y 40..120 px, which is 160 x 80
        // pixels. The 250-pixel slack allows for edge pixels.
        assertTrue(api.fillRectangle(10, 5, 20, 10));
        Bitmap page = onlyPage();
        int count = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                count += black(page, x, y) ? 1 : 0;
            }
        }
        assertEquals(160 * 80, count, 250);
        // Pixels just inside two opposite corners must be black, and pixels just outside each of
        // the four edges must be white.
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
        // Drawn at actual size from (5,5) mm, the 40 x 20 image covers about x 40..80 and y 40..60
        // px, one page pixel per image pixel, as the probes below check. A missing file makes
        // drawImage return false.
        assertTrue(api.drawImageWithActualSize(file.getPath(), 5, 5));
        assertFalse(api.drawImage(file.getPath() + ".missing", 5, 5, 10, 10));
        Bitmap page = onlyPage();
        assertTrue(black(page, 41, 41) && black(page, 78, 58));
        assertTrue(!black(page, 41, 62) && !black(page, 82, 41));
    }

    @Test
    public void drawTextWithoutJobFails() {
        // Drawing before startJob has no page, so it fails.
        assertFalse(api.drawText("text", 0, 0, 10, 5, 3));
    }

    @Test
    public void alignmentOrientationAndPageRotationPlaceItems() {
        Bitmap square = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        api.startJob(50, 30, 0);
        // With right alignment, the 10 x 10 mm square in the 30 x 10 mm box moves to the box's
        // right end, x 200..280 px instead of 40..120.
        api.setItemHorizontalAlignment(LPAPI.ItemAlignment.RIGHT);
        assertTrue(api.drawBitmap(square, 5, 5, 30, 10));
        assertInk(onlyPage(), 200, 40, 280, 120);
        api.startJob(50, 30, 0);
        // Middle alignment centres the 80 px square in the 240 px tall box: (240 - 80) / 2 = 80,
        // so y 80..160. The box is as wide as the square, so any horizontal setting left from
        // before has no effect.
        api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
        assertTrue(api.drawBitmap(square, 5, 0, 10, 30));
        assertInk(onlyPage(), 40, 80, 120, 160);
        // Turned 90 degrees clockwise, the image's black left half lies at the top of the box.
        Bitmap half = Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[] { Color.BLACK, Color.WHITE }, 2, 1,
                Bitmap.Config.ARGB_8888), 20, 10, false);
        api.startJob(50, 30, 0);
        // At 90 degrees the 20 x 10 image fills the 10 x 20 mm box at (10,5) mm, x 80..160 and y
        // 40..200 px. Only its black half, the top 40..120, shows as ink.
        api.setItemOrientation(90);
        assertTrue(api.drawBitmap(half, 10, 5, 10, 20));
        assertInk(onlyPage(), 80, 40, 160, 120);
        // Page rotation 90 turns the bitmap into 240 x 400 px. A 10 x 5 mm rectangle at the page
        // origin, 80 x 40 px, lands at x 200..240 and y 0..80, because the top-left corner turns
        // clockwise into the top-right.
        api.startJob(50, 30, 90);
        assertTrue(api.fillRectangle(0, 0, 10, 5));
        Bitmap page = onlyPage();
        assertEquals(240, page.getWidth());
        assertEquals(400, page.getHeight());
        assertInk(page, 200, 0, 240, 80);
    }

    @Test
    public void textShrinksToFitUnlessFixed() {
        String text = "SHRINK TO FIT 0123456789";
        api.startJob(50, 30, 0);
        // With the last argument false, the 5 mm font shrinks until the text fits the 20 x 6 mm
        // box at (5,5) mm, which is x 40..200 and y 40..88 px. With true, the size stays fixed, so
        // the ink is taller than 20 px and reaches the box's right edge.
        assertTrue(api.drawTextWithScale(text, 5, 5, 20, 6, 5, 0, 0, false));
        Rect fit = ink(onlyPage());
        assertTrue(fit.left >= 40 && fit.right <= 200 && fit.top >= 40 && fit.bottom <= 88);
        api.startJob(50, 30, 0);
        assertTrue(api.drawTextWithScale(text, 5, 5, 20, 6, 5, 0, 0, true));
        fit = ink(onlyPage());
        assertTrue(fit.height() > 20 && fit.right >= 196);
        // measureFontHeight gives the full 5 mm for one letter, less than 4 mm once the doubled
        // text has to shrink into 20 x 8 mm, and 0 for empty text, which drawText also rejects.
        assertEquals(5, api.measureFontHeight("A", 0, 0, 20, 8, 5, 0), 0.001);
        assertTrue(api.measureFontHeight(text + text, 0, 0, 20, 8, 5, 0) < 4);
        assertEquals(0, api.measureFontHeight("", 0, 0, 20, 8, 5, 0), 0);
        assertFalse(api.drawText("", 0, 0, 20, 8, 5));
    }

    @Test
    public void thresholdDecidesGreyAndBadStreamFails() {
        Bitmap grey = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(120, 120, 120));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.PNG, 100, png);
        api.startJob(50, 30, 0);
        // Grey 120 prints black under threshold 200 and white under threshold 60. The probes at
        // (40,40) and (200,40) px fall in the first and second image.
        assertTrue(api.drawBitmapStreamWithThreshold(new ByteArrayInputStream(png.toByteArray()), 0, 0, 10, 10, 200));
        assertTrue(api.drawBitmapStreamWithThreshold(new ByteArrayInputStream(png.toByteArray()), 20, 0, 10, 10, 60));
        // Bytes that are not an image make drawBitmapStream return false.
        assertFalse(api.drawBitmapStream(new ByteArrayInputStream("no image".getBytes()), 0, 0, 10, 10));
        Bitmap page = onlyPage();
        assertEquals(Color.BLACK, page.getPixel(40, 40));
        assertEquals(Color.WHITE, page.getPixel(200, 40));
    }

    @Test
    public void penAlignmentAndDashGaps() {
        for (int d : new int[] { 0, 8 }) {
            api.startJob(50, 30, 0);
            // INSET keeps the 2 mm (16 px) pen inside the 80..240 by 40..120 px outline. CENTER
            // straddles the outline, adding half the pen, 8 px, on each side.
            api.setItemPenAlignment(d == 0 ? LPAPI.PenAlignment.INSET : LPAPI.PenAlignment.CENTER);
            assertTrue(api.drawRectangle(10, 5, 20, 10, 2));
            assertInk(onlyPage(), 80 - d, 40 - d, 240 + d, 120 + d);
        }
        api.startJob(50, 30, 0);
        // The line runs from x 40 px (5 mm) to 360 px at y 120 px, with 16 px (2 mm) dashes and
        // gaps. Each probe at 48 + 32k lands mid-dash, and the one 16 px later lands mid-gap.
        assertTrue(api.drawDashLine2(5, 15, 40, 0, 1, 2, 2));
        Bitmap page = onlyPage();
        for (int x = 48; x < 360; x += 32) {
            assertTrue(black(page, x, 120) && !black(page, x + 16, 120));
        }
    }
}
