/*
 * Round-trip tests for the barcode writers. Each writer encodes a text, and the resulting module
 * matrix is painted into a black-and-white pixel buffer. ZXing's MultiFormatReader must then read
 * back the same text and format. read turns any BitMatrix into such an image. assertReads also
 * checks that the content the writer reports equals the expected encoded text. modules renders a
 * one-dimensional writer's boolean output as a string of 1s and 0s, so the 2-of-5 writers are
 * compared with exact module patterns instead of being scanned.
 */
package com.syrovia.codec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrovia.barcode.DataMatrixWriter;
import com.syrovia.barcode.EncodeResult;
import com.syrovia.barcode.LinearBarcodeWriter;
import com.syrovia.barcode.QrCodeWriter;
import com.syrovia.codec.common.BitMatrix;
import com.syrovia.codec.oned.ItfWriter;
import com.syrovia.codec.oned.OneDimensionalWriter;

import java.util.Map;

import org.junit.Test;

public class CodecTest {

    // Draws the matrix 3 px per module inside a 10-module quiet zone (a 1D row 30 times) and reads it.
    private static Result read(BitMatrix m) throws Exception {
        // A one-row matrix is a linear code, so its row is repeated 30 times to give the reader
        // some height. Both sizes add 10 quiet modules per side and then scale by 3. For example,
        // a 67-module row gives w = (67+20)*3 = 261 and h = (1*30+20)*3 = 150.
        int rows = m.getHeight() == 1 ? 30 : 1, w = (m.getWidth() + 20) * 3, h = (m.getHeight() * rows + 20) * 3;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Maps a pixel back to its module by dividing by 3 and shifting out the quiet zone.
            // Negative or past-the-end coordinates fall in the white border.
            int x = i % w / 3 - 10, y = i / w / 3 - 10;
            boolean dark = x >= 0 && y >= 0 && x < m.getWidth() && y / rows < m.getHeight() && m.get(x, y / rows);
            px[i] = dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        // TRY_HARDER asks the reader to spend more effort. If no code is found, decode throws, and
        // the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Map.of(DecodeHintType.TRY_HARDER, true));
    }

    private static void assertReads(String text, String format, EncodeResult result) throws Exception {
        // params.content is what the writer actually encoded. It can differ from the input, for
        // example when a check digit is appended.
        assertEquals(text, result.params.content);
        Result read = read(result.matrix);
        assertEquals(text, read.getText());
        assertEquals(format, read.getBarcodeFormat().name());
    }

    @Test
    public void twoDimensionalCodesReadBack() throws Exception {
        // Covers one plain ASCII text and one non-ASCII text for both 2D writers.
        for (String text : new String[] { "Label 42, Hello!", "中文标签打印机" }) {
            assertReads(text, "QR_CODE", new QrCodeWriter().encode(text, 0, 0));
            assertReads(text, "DATA_MATRIX", new DataMatrixWriter().encode(text, 0, 0));
        }
    }

    // format, input, what is encoded, the format ZXing reads
    @Test
    public void linearCodesReadBack() throws Exception {
        // Where the third column differs from the second, the writer added a check digit or
        // converted a 10-digit ISBN to 13 digits. For non-digit EAN_13 input, it fell back to
        // CODE_128.
        String[][] cases = {
                { "CODE_128", "Label-128 ok", "Label-128 ok", "CODE_128" },
                { "CODE_39", "CODE-39 $5", "CODE-39 $5", "CODE_39" },
                { "CODE_93", "Code 93", "Code 93", "CODE_93" },
                { "EAN_13", "590123412345", "5901234123457", "EAN_13" },
                { "EAN_13", "AB12345", "AB12345", "CODE_128" },
                { "EAN_8", "9638507", "96385074", "EAN_8" },
                { "UPC_A", "03600029145", "036000291452", "UPC_A" },
                { "UPC_E", "0123456", "01234565", "UPC_E" },
                { "ITF", "12345678", "12345678", "ITF" },
                { "ITF_14", "1234567890123", "12345678901231", "ITF" },
                { "CODABAR", "40156", "40156", "CODABAR" },
                { "ISBN", "978030640615", "9780306406157", "EAN_13" },
                { "ISBN", "0306406152", "9780306406157", "EAN_13" },
        };
        for (String[] c : cases) {
            assertReads(c[2], c[3], new LinearBarcodeWriter(BarcodeFormat.valueOf(c[0]), null).encode(c[1], 0, 0));
        }
    }

    private static String modules(OneDimensionalWriter writer, String content) {
        StringBuilder s = new StringBuilder();
        for (boolean b : writer.encode(content)) {
            s.append(b ? '1' : '0');
        }
        return s.toString();
    }

    // "12": 1 is WNNNW and 2 is NWNNW; wide 3 modules, narrow 1.
    @Test
    public void twoOfFiveModules() {
        // Each expected string is a start pattern, one pattern per digit, then a stop pattern. The
        // three variants differ in how they lay out wide and narrow elements and in their start
        // and stop patterns.
        assertEquals("1110111010" + "11101010101110" + "10111010101110" + "111010111",
                modules(new ItfWriter.Industrial25Writer(), "12"));
        assertEquals("11101010" + "1110101110" + "1000101110" + "1110101",
                modules(new ItfWriter.Matrix25Writer(), "12"));
        assertEquals("1010" + "1110101110" + "1000101110" + "11101",
                modules(new ItfWriter.ChinaPostWriter(), "12"));
    }
}
