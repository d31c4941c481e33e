package com.syrovia.common;

import com.google.zxing.datamatrix.DataMatrixWriter;
import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.EncodeHintType;
import com.syrovia.codec.common.BitMatrix;

import java.util.Map;

/**
 * Data Matrix 码编码，由 ZXing 完成
 */
public class MatrixEncoder {

    /**
     * 生成符号的模块矩阵，每个模块一个点，不含空白
     *
     * @param format 只支持 DATA_MATRIX
     * @param width  最小宽度，0 表示符号本身的宽度
     * @param height 最小高度，0 表示符号本身的高度
     */
    public static BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                                   Map<EncodeHintType, Object> hints) {
        Map<com.google.zxing.EncodeHintType, Object> zxingHints = EncodeHintType.toZxing(hints);
        // ZXing 只在紧凑模式下使用 CHARACTER_SET
        zxingHints.put(com.google.zxing.EncodeHintType.DATA_MATRIX_COMPACT, true);
        return new BitMatrix(new DataMatrixWriter().encode(contents,
                com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height, zxingHints));
    }
}
