/*
 * Pairs the params of one encode with its matrix, which is null on failure; the width, height and
 * reserved arguments are not stored.
 */
package com.syrovia.barcode;

import com.syrovia.codec.common.BitMatrix;

public final class EncodeResult {
	public EncodeResult(BarcodeWriter.EncodeParams params, int reserved0, int reserved1, int width, int height, BitMatrix matrix) {
		this.params = params;
		this.matrix = matrix;
	}
	public final BitMatrix matrix;
	public final BarcodeWriter.EncodeParams params;
}
