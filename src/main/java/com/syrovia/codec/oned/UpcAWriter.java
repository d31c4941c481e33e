/*
 * UPC-A encoded as EAN-13 through ZXing.
 */
package com.syrovia.codec.oned;

import com.google.zxing.oned.EAN13Writer;
import com.syrovia.codec.BarcodeFormat;

/**
 * UPC-A，即首位为 0 的 EAN-13，由 ZXing 编码
 */
public class UpcAWriter extends UpcEanWriter {

	public UpcAWriter() {
		super(BarcodeFormat.UPC_A, new EAN13Writer(), 11);
	}

	@Override
	public boolean[] encode(String content) {
		// A leading 0 keeps the check digit computed on 11 digits valid, as it adds nothing to the
		// weighted sum.
		return super.encode("0" + content);
	}
}
