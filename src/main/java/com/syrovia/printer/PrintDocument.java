package com.syrovia.printer;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 打印文档：由若干已经绘制好的页面图像组成，打印机按顺序打印每一页。
 */
public interface PrintDocument {
    /**
     * 返回文档的所有页面图像；图像的 density 为绘制时的分辨率（DPI），打印时按它换算到打印机的分辨率。
     */
    List<Bitmap> getPages();
}
