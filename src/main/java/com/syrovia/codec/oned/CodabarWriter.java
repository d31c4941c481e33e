/*
 * Codabar writer that leaves validation and encoding wholly to ZXing's CodaBarWriter, with no
 * override.
 */
package com.syrovia.codec.oned;

import com.google.zxing.oned.CodaBarWriter;
import com.syrovia.codec.BarcodeFormat;

/**
 * Codabar，由 ZXing 编码；内容没有起止符时加上 A
 */
public class CodabarWriter extends OneDimensionalWriter {

	public CodabarWriter() {
		super(BarcodeFormat.CODABAR, new CodaBarWriter());
	}
}
