/*
 * Three one-dimensional writers that all hand encoding to ZXing; only the basic Code 39 writer
 * adds a check of its own before delegating.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * Code 39，由 ZXing 编码；只接受基本字符集 0-9、A-Z、空格和 - . $ / + %
 */
public class Code39Writer extends OneDimensionalWriter {

	public Code39Writer() {
		super(BarcodeFormat.CODE_39, new com.google.zxing.oned.Code39Writer());
	}

	@Override
	public boolean[] encode(String content) {
		// Rejects lowercase and other characters up front, so the same ZXing writer, which the
		// extended writer below uses for such characters, never encodes them as CODE_39.
		if (!content.matches("[0-9A-Z \\-.$/+%]*")) {
			throw new IllegalArgumentException("Code 39 cannot encode: " + content);
		}
		return super.encode(content);
	}

	/**
	 * Code 93（全 ASCII），由 ZXing 编码
	 */
	public static class Code93Writer extends OneDimensionalWriter {

		public Code93Writer() {
			super(BarcodeFormat.CODE_93, new com.google.zxing.oned.Code93Writer());
		}
	}

	/**
	 * 扩展 Code 39（全 ASCII），由 ZXing 编码：基本字符集之外的字符用 $ % / + 加一个字母表示
	 */
	public static class ExtendedCode39Writer extends OneDimensionalWriter {

		public ExtendedCode39Writer() {
			super(BarcodeFormat.ECODE_39, new com.google.zxing.oned.Code39Writer());
		}
	}
}
