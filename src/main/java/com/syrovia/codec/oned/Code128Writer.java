/*
 * Code 128 writer; prepare and encode both come unchanged from OneDimensionalWriter and ZXing.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;

/**
 * Code 128，由 ZXing 编码
 */
public class Code128Writer extends OneDimensionalWriter {

	public Code128Writer() {
		super(BarcodeFormat.CODE_128, new com.google.zxing.oned.Code128Writer());
	}
}
