/*
 * Draws the 32 bits of a serial's hashCode as black 4-pixel cells in one corner of a white bitmap,
 * encodes it as PNG, and checks that WaterMarkUtil.contains finds the mark only for that serial
 * and that corner.
 */
package com.syrovia.watermark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterMarkUtilTest {
    @Test
    public void markIsFoundOnlyInItsCornerForItsSerial() {
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        int bits = "SN-0042".hashCode();
        // 8 x 4 cells of 4 pixels in the bottom-right corner (3).
        for (int i = 0; i < 32; ++i) {
            if ((bits >>> i & 1) != 0) {
                // Bit i fills column i & 7 and row i >>> 3, so bit 9 covers x 72..75 and y 48..51;
                // the grid spans x 68..99 and y 44..59 of the 100 by 60 bitmap.
                int x = 68 + (i & 7) * 4, y = 44 + (i >>> 3) * 4;
                canvas.drawRect(x, y, x + 4, y + 4, new Paint());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();

        assertTrue(WaterMarkUtil.contains("SN-0042", png, 3));
        assertFalse(WaterMarkUtil.contains("SN-0042", png, 0));
        assertFalse(WaterMarkUtil.contains("SN-0043", png, 3));
    }
}
