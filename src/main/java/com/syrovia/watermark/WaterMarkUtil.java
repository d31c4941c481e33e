package com.syrovia.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * 图像水印检测。
 *
 * The image is an encoded image buffer (PNG, JPEG, ...) that BitmapFactory decodes. The mark of a
 * serial is a block of 8 x 4 cells, each CELL pixels square, set flush into one corner of the
 * image: whereToCorner 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right (bit 0 right, bit 1
 * bottom). Cell i, counted row by row from the top-left cell of the block, is dark when bit i of
 * serial.hashCode() is 1 and light otherwise. A cell is dark when its centre pixel is at least half
 * opaque and darker than mid grey.
 */
public final class WaterMarkUtil {
    private static final int CELL = 4;

    /**
     * 指定图像的指定角落是否有该序列号的水印。
     */
    public static boolean contains(String serial, byte[] buffer, int whereToCorner) {
        if (serial == null || serial.isEmpty() || buffer == null) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        if (bitmap == null || bitmap.getWidth() < 8 * CELL || bitmap.getHeight() < 4 * CELL) {
            return false;
        }
        int left = (whereToCorner & 1) != 0 ? bitmap.getWidth() - 8 * CELL : 0;
        int top = (whereToCorner & 2) != 0 ? bitmap.getHeight() - 4 * CELL : 0;
        int bits = serial.hashCode();
        for (int i = 0; i < 32; ++i) {
            int pixel = bitmap.getPixel(left + (i & 7) * CELL + CELL / 2, top + (i >>> 3) * CELL + CELL / 2);
            boolean dark = Color.alpha(pixel) >= 128
                    && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384;
            if (dark != (((bits >>> i) & 1) != 0)) {
                return false;
            }
        }
        return true;
    }
}
