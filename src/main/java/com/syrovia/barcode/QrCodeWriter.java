/*
 * Encodes text as a QR code with QrEncoder and copies the resulting DotMatrix into a BitMatrix,
 * offset by the margin on every side. The constructors fix the error correction level and the
 * margin from the hint map. buildHints adds the charset and segment hints before each encode.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.EncodeHintType;
import com.syrovia.codec.qrcode.correction.ErrorCorrectionLevel;
import com.syrovia.codec.qrcode.encoder.QrEncoder;
import com.syrovia.printer.DotMatrix;

import java.util.Map;

public final class QrCodeWriter extends BarcodeWriter {

	private ErrorCorrectionLevel errorCorrectionLevel;
	private int margin;

	public QrCodeWriter() {
		this(null, -1, 0);
	}

	/**
	 * The no-argument constructor arrives here and ends with no explicit level and an empty hint
	 * map.
	 */
	private QrCodeWriter(ErrorCorrectionLevel errorCorrectionLevel, int width, int height) {
		this(null, null);
	}

	public QrCodeWriter(Map<EncodeHintType, Object> hints) {
		this(null, hints);
	}

	private QrCodeWriter(ErrorCorrectionLevel errorCorrectionLevel, Map<EncodeHintType, Object> hints) {
		super(hints);
		if (errorCorrectionLevel == null) {
			// Without an explicit level, an ERROR_CORRECTION hint is used either as the enum value
			// or as an index into values(). An Integer outside that range throws from the
			// constructor. With neither, level L is used.
			Object level = this.hints.get(EncodeHintType.ERROR_CORRECTION);
			if (level instanceof ErrorCorrectionLevel) {
				errorCorrectionLevel = (ErrorCorrectionLevel)level;
			} else if (level instanceof Integer) {
				errorCorrectionLevel = ErrorCorrectionLevel.values()[(Integer)level];
			}
		}
		if (errorCorrectionLevel == null) {
			errorCorrectionLevel = ErrorCorrectionLevel.L;
		}
		this.errorCorrectionLevel = errorCorrectionLevel;

		// MARGIN is removed so the encoder doesn't receive it with the other hints.
		if (this.hints.containsKey(EncodeHintType.MARGIN)) {
			margin = (Integer) this.hints.get(EncodeHintType.MARGIN);
			this.hints.remove(EncodeHintType.MARGIN);
		} else {
			margin = 0;
		}
	}

	@Override
	protected final String normalizeContent(String content) {
		if (TextUtils.isEmpty(content)) {
			content = " ";
		}
		return content;
	}

	@Override
	protected final Map<EncodeHintType, Object> buildHints(String content) {
		super.buildHints(content);
		// Segment encoding is turned on unless a caller already set this hint.
		if (!hints.containsKey(EncodeHintType.ENCODING_SEGMENT)) {
			hints.put(EncodeHintType.ENCODING_SEGMENT, true);
		}
		return hints;
	}

	@Override
	public final EncodeResult encode(String contents,
							   int hint_width, int hint_height) {
		EncodeParams params = new EncodeParams(BarcodeFormat.QR_CODE, normalizeContent(contents));
		contents = params.content;

		DotMatrix matrix = null;
		try {
			matrix = QrEncoder.encode(contents, errorCorrectionLevel, buildHints(contents)).getMatrix();
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int output_width = 0;
			int output_height = 0;
			// Example: a 21x21 matrix with margin 4 gives a 29x29 output, with modules copied
			// starting at column 4, row 4.
			int code_width = output_width = width + (margin << 1);
			int code_height = output_height = height + (margin << 1);

            // 放大倍数为 1；code_height 为 0 时抛出异常
            int multiple = Math.max(1, 0 / code_height);
            output_width *= multiple;
            output_height *= multiple;
            int leftPadding = margin * multiple;
            int topPadding = margin * multiple;

            com.syrovia.codec.common.BitMatrix output = new com.syrovia.codec.common.BitMatrix(output_width, output_height);
            for (int y = 0, yOutputRow = topPadding; y < height; y++, yOutputRow += multiple) {
                for (int x = 0, xOutputCol = leftPadding; x < width; x++, xOutputCol += multiple) {
                    if (matrix.getBit(x, y) == 1) {
                        output.setRegion(xOutputCol, yOutputRow, multiple, multiple);
                    }
                }
            }
            return new EncodeResult(params, 0, 0, code_width, code_height, output);
		} catch (Exception e) {
			e.printStackTrace();
			return new EncodeResult(params, 0, 0, 0, 0, null);
		}
	}

}
