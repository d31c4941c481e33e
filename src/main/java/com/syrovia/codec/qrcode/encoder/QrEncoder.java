/*
 * Produces a QR symbol's module grid: encode maps the level by name onto ZXing's level, converts
 * the hints, runs ZXing's Encoder and copies the result row by row into a DotMatrix of the same
 * size, which getMatrix hands out. A WriterException from ZXing propagates unchanged.
 */
package com.syrovia.codec.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.syrovia.codec.EncodeHintType;
import com.syrovia.codec.qrcode.correction.ErrorCorrectionLevel;
import com.syrovia.printer.DotMatrix;

import java.util.Map;

/**
 * QR 码编码，由 ZXing 完成
 */
public final class QrEncoder {

	private final DotMatrix matrix;

	/**
	 * Private, so instances come only from encode.
	 */
	private QrEncoder(DotMatrix matrix) {
		this.matrix = matrix;
	}

	/**
	 * 符号的模块矩阵（不含空白），1 为深色模块，0 为浅色模块
	 */
	public DotMatrix getMatrix() {
		return matrix;
	}

	public static QrEncoder encode(String content, ErrorCorrectionLevel level, Map<EncodeHintType, Object> hints)
			throws WriterException {
		ByteMatrix code = Encoder.encode(content,
				com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.valueOf(level.name()),
				EncodeHintType.toZxing(hints)).getMatrix();
		DotMatrix matrix = new DotMatrix(code.getWidth(), code.getHeight());
		// 两者都按 [y][x] 存放，值同为 0 和 1
		for (int y = 0; y < code.getHeight(); y++) {
			System.arraycopy(code.getArray()[y], 0, matrix.getData()[y], 0, code.getWidth());
		}
		return new QrEncoder(matrix);
	}
}
