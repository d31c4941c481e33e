/*
 * Encodes one-dimensional barcodes. createWriter picks a OneDimensionalWriter for the configured
 * format, its prepare step yields the params and content, and the boolean module pattern from
 * encode becomes a BitMatrix one row high. If the chosen writer throws, Code 128 is tried with the
 * same content before the method returns a null matrix.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.EncodeHintType;
import com.syrovia.codec.common.BitMatrix;
import com.syrovia.codec.oned.CodabarWriter;
import com.syrovia.codec.oned.Code128Writer;
import com.syrovia.codec.oned.Code39Writer;
import com.syrovia.codec.oned.Ean13Writer;
import com.syrovia.codec.oned.Ean8Writer;
import com.syrovia.codec.oned.ItfWriter;
import com.syrovia.codec.oned.OneDimensionalWriter;
import com.syrovia.codec.oned.UpcAWriter;
import com.syrovia.codec.oned.UpcEanWriter;

import java.util.Map;

public final class LinearBarcodeWriter extends BarcodeWriter {
	private BarcodeFormat format;

	public LinearBarcodeWriter() {
		this(null, null);
	}

	public LinearBarcodeWriter(BarcodeFormat format, Map<EncodeHintType, Object> hints) {
		super(null);
		// A null format defaults to Code 128.
		if (format == null) {
			format = BarcodeFormat.CODE_128;
		}
		this.format = format;
	}

	private OneDimensionalWriter createWriter() {
		switch (format) {
		case CODE_39:
			return new Code39Writer();
		case ITF:
			return new ItfWriter();
		case EAN_13:
			return new Ean13Writer();
		case EAN_8:
			return new Ean8Writer();
		case UPC_A:
			return new UpcAWriter();
		case UPC_E:
			return new UpcEanWriter.UpcEWriter();
		case ISBN:
			return new Ean13Writer.IsbnWriter();
		case CODABAR:
			return new CodabarWriter();
		case CODE_93:
			return new Code39Writer.Code93Writer();
		case ECODE_39:
			return new Code39Writer.ExtendedCode39Writer();
		case ITF_14:
			return new ItfWriter.Itf14Writer();
		case CHINA_POST:
			return new ItfWriter.ChinaPostWriter();
		case MATRIX_25:
			return new ItfWriter.Matrix25Writer();
		case INDUSTRIAL_25:
			return new ItfWriter.Industrial25Writer();
		case CODE_128:
			return new Code128Writer();
		// Any format without a case here is encoded as Code 128.
		default:
			return new Code128Writer();
		}
	}

	@Override
	protected final String normalizeContent(String content) {
		// Null becomes an empty string; unlike the two-dimensional writers, no space is
		// substituted.
		if (TextUtils.isEmpty(content)) {
			content = "";
		}
		return content;
	}

	@Override
	public final EncodeResult encode(String content, int hint_width, int hint_height) {
		OneDimensionalWriter writer = createWriter();
		// From here on, the content comes from the params returned by prepare, not from the
		// caller's string.
		EncodeParams params = writer.prepare(normalizeContent(content));
		content = params.content;
		boolean[] code = null;
		try {
			code = createWriter().encode(content);
		} catch (Throwable e) {
			try {
				code = new Code128Writer().encode(content);
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
		}
		// Both the chosen writer and the Code 128 retry failed.
		if (code == null) {
			return new EncodeResult(params, 0, 0, 0, 0, null);
		}
		try {
			final int width = code.length;
			final int height = 1;
			BitMatrix output = new BitMatrix(width, height);
			// Each true module sets one column. Example: true,false,true gives a 3x1 matrix with
			// columns 0 and 2 set.
			for (int i = 0, x = 0; i < width; i++, x++) {
				if (code[i]) {
					output.setRegion(x, 0, 1, height);
				}
			}
			return new EncodeResult(params, 0, 0, width, height, output);
		} catch (Exception e) {
			e.printStackTrace();
			return new EncodeResult(params, 0, 0, 0, 0, null);
		}
	}

}
