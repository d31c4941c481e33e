package com.syrovia.printer;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 打印文档：由若干已经绘制好的页面图像组成，打印机按顺序打印每一页。
 */
public interface PrintDocument {
    /**
     * 返回文档的所有页面图像；页面按原样的点打印（打印参数 PRINT_DPI 给出时按它换算到打印机的分辨率），
     * 只有 IAtBitmap 绘制的页面按其 density（绘制时的分辨率）换算。
     */
    List<Bitmap> getPages();
}
