package com.syrovia.printer;

import android.graphics.Canvas;

/**
 * 打印标签模板：调用者实现它来描述一张标签，打印机按自己的分辨率渲染后打印。
 */
public interface PrintTemplate {
    /**
     * 标签宽度，单位为 0.01毫米。
     */
    int getWidth();

    /**
     * 标签高度，单位为 0.01毫米。
     */
    int getHeight();

    /**
     * 在白色画布上绘制标签内容；画布已经缩放，坐标单位为 0.01毫米。
     */
    void draw(Canvas canvas);
}
