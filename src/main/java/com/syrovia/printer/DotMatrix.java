/*
 * Holds a fixed-size grid of byte values stored row by row, with setters for single points, a
 * whole-grid fill and a text dump for inspection. Callers pass coordinates as (x, y), but the
 * backing array is indexed [y][x]. getData hands out that same array, so writes made through it
 * show up in getBit and toString.
 */
package com.syrovia.printer;

import java.util.Arrays;

public class DotMatrix {

    /**
     * 点阵数据，第一维为行（高度），第二维为列（宽度）。
     */
    private final byte[][] mData;
    private final int mWidth;
    private final int mHeight;
    
    /**
     * 构造函数
     * 
     * @param width      图片的宽度
     * @param height     图片的高度
     */
    public DotMatrix(int width, int height) {
        // Allocates height rows of width bytes, all starting at 0; a negative size throws
        // NegativeArraySizeException.
        this.mData = new byte[height][width];
        this.mWidth = width;
        this.mHeight = height;
    }
    
    /**
     * 获取有效数据的高度值
     */
    public int getHeight() {
        return mHeight;
    }
    
    /**
     * 获取有效数据的宽度值
     */
    public int getWidth() {
        return mWidth;
    }
    
    /**
     * 获取数据的某个点的值
     * 
     * @param x         像素点的 X 坐标
     * @param y         像素点的 Y 坐标
     * 
     * @return          返回当前点的值
     */
    public byte getBit(int x, int y) {
        // Indexing is row first; coordinates are not clamped, so anything outside width by height
        // throws ArrayIndexOutOfBoundsException.
        return mData[y][x];
    }

    /**
     * 获取点阵数据
     *
     * @return 按行存放的点阵数据
     */
    public byte[][] getData() {
        return mData;
    }

    /**
     * 设置数据的某个点的值
     *
     * @param x     像素点的 X 坐标
     * @param y     像素点的 Y 坐标
     * @param value 颜色值
     */
    public void set(int x, int y, int value) {
        // The cast keeps only the low 8 bits, e.g. 257 is stored as 1 and 255 as -1.
        mData[y][x] = (byte) value;
    }

    public void set(int x, int y, boolean value) {
        // Maps to 1 and 0, the only two values toString prints as digits.
        mData[y][x] = value ? (byte) 1 : (byte) 0;
    }

    public void fill(byte value) {
        for (byte[] item : mData) {
            Arrays.fill(item, value);
        }
    }

    @Override
    public String toString() {
        // Reserves two characters per cell plus a small margin; each row also adds a newline, and
        // the builder grows if the estimate falls short.
        StringBuilder info = new StringBuilder(2 * mWidth * mHeight + 2);
        for (int y = 0; y < mHeight; ++y) {
            byte[] row = mData[y];
            for (int x = 0; x < mWidth; ++x) {
                switch (row[x]) {
                    case 0:
                        info.append(" 0");
                        break;
                    case 1:
                        info.append(" 1");
                        break;
                    // Any value other than 0 or 1 prints as two spaces, so a cell set to 2 or -1
                    // appears blank while keeping the columns aligned.
                    default:
                        info.append("  ");
                        break;
                }
            }
            info.append('\n');
        }
        return info.toString();
    }

    public static final class StringIds {

        public static int resId7f150065 = 2132082789;
        public static int resId7f150066 = 2132082790;
        public static int resId7f1500b0 = 2132082864;
        public static int resId7f1500b1 = 2132082865;
        public static int resId7f1500b2 = 2132082866;
        public static int resId7f1500b5 = 2132082869;
        public static int resId7f1500b7 = 2132082871;
        public static int resId7f1500b8 = 2132082872;
        public static int resId7f1500b9 = 2132082873;
        public static int resId7f1500ba = 2132082874;
        public static int resId7f1500bb = 2132082875;
        public static int resId7f1500bc = 2132082876;
        public static int resId7f1500bd = 2132082877;
    }
}
