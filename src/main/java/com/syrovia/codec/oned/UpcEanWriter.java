/*
 * Shared base for the EAN/UPC writers: prepare appends a GS1 check digit only to content of
 * exactly the configured length and passes anything else through for ZXing to encode.
 */
package com.syrovia.codec.oned;

import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.oned.UPCEWriter;
import com.syrovia.barcode.BarcodeWriter.EncodeParams;
import com.syrovia.codec.BarcodeFormat;

/**
 * EAN/UPC 系列，由 ZXing 编码；prepare 给缺少校验位的数字补上校验位
 */
public abstract class UpcEanWriter extends OneDimensionalWriter {

	/** 不含校验位的位数 */
	private final int length;

	protected UpcEanWriter(BarcodeFormat format, OneDimensionalCodeWriter writer, int length) {
		super(format, writer);
		this.length = length;
	}

	@Override
	public EncodeParams prepare(String content) {
		return super.prepare(content.matches("\\d{" + length + "}") ? content + checkDigit(content) : content);
	}

	/**
	 * GS1 校验位：自右向左，各位依次乘以 3、1、3、1……，补足总和到 10 的倍数的数即校验位
	 */
	static char checkDigit(String digits) {
		int sum = 0;
		// weight = 4 - weight flips between 3 and 1. For 1234567: 21+6+15+4+9+2+3 = 60, so the
		// digit is (10 - 0) % 10 = 0; the outer % 10 turns 10 into 0.
		for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
			sum += (digits.charAt(i) - '0') * weight;
		}
		return (char) ('0' + (10 - sum % 10) % 10);
	}

	/**
	 * UPC-E，由 ZXing 编码；校验位是其展开的 UPC-A 的校验位
	 */
	public static class UpcEWriter extends UpcEanWriter {

		public UpcEWriter() {
			super(BarcodeFormat.UPC_E, new UPCEWriter(), 7);
		}

		@Override
		public EncodeParams prepare(String content) {
			// The resulting eight digits no longer match the seven-digit test in the superclass
			// prepare, so no second check digit is added.
			return super.prepare(content.matches("\\d{7}")
					? content + checkDigit(UPCEReader.convertUPCEtoUPCA(content)) : content);
		}
	}
}
