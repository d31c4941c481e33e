/*
 * EAN-8 writer: prepare appends the check digit to exactly seven digits, so 1234567 becomes
 * 12345670.
 */
package com.syrovia.codec.oned;

import com.google.zxing.oned.EAN8Writer;
import com.syrovia.codec.BarcodeFormat;

/**
 * EAN-8，由 ZXing 编码
 */
public class Ean8Writer extends UpcEanWriter {

	public Ean8Writer() {
		super(BarcodeFormat.EAN_8, new EAN8Writer(), 7);
	}
}
