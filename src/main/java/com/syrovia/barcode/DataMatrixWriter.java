/*
 * Encodes text as a Data Matrix symbol through MatrixEncoder, substituting a single space for
 * empty input and letting buildHints pick the character set first.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.EncodeHintType;
import com.syrovia.codec.common.BitMatrix;
import com.syrovia.common.MatrixEncoder;

import java.util.Map;

/**
 * This object renders a Data Matrix code as a {@link BitMatrix}.
 */
public final class DataMatrixWriter extends BarcodeWriter {

    private int margin;

    public DataMatrixWriter() {
        this(null);
    }

    private DataMatrixWriter(Map<EncodeHintType, Object> hints) {
        super(null);
        // MARGIN is taken out of the hint map so it isn't passed to MatrixEncoder with the other
        // hints; without it, the margin is 0.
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
    public final EncodeResult encode(String contents, int hint_width, int hint_height) {
        EncodeParams params = new EncodeParams(BarcodeFormat.DATA_MATRIX, normalizeContent(contents));
        contents = params.content;
        BitMatrix matrix = null;
        try {
            new MatrixEncoder();
            matrix = MatrixEncoder.encode(contents, BarcodeFormat.DATA_MATRIX, 0, 0, buildHints(contents));
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // The margin counts on both sides, so a 10x10 symbol with margin 2 reports 14x14; the
            // matrix itself is not padded here.
            width += (margin << 1);
            height += (margin << 1);
            return new EncodeResult(params, 0, 0, width, height, matrix);
        } catch (Exception e) {
            e.printStackTrace();
            return new EncodeResult(params, 0, 0, 0, 0, null);
        }
    }
}
