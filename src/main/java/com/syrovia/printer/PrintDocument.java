package com.syrovia.printer;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 打印文档：由若干已经绘制好的页面图像组成，打印机按顺序打印每一页。
 */
public interface PrintDocument {
    /**
     * 返回文档的所有页面图像。
     */
    List<Bitmap> getPages();
}
