package com.syrovia.codec.oned;

import com.google.zxing.oned.EAN13Writer;
import com.syrovia.barcode.BarcodeWriter.EncodeParams;
import com.syrovia.codec.BarcodeFormat;

/**
 * EAN-13，由 ZXing 编码
 */
public class Ean13Writer extends UpcEanWriter {

	public Ean13Writer() {
		super(BarcodeFormat.EAN_13, new EAN13Writer(), 12);
	}

	/**
	 * ISBN 条码：以 978 或 979 开头的 ISBN-13 的 EAN-13 条码。10 位的 ISBN（或缺校验位的 9 位）
	 * 取其前 9 位，前面加 978；缺少的 EAN-13 校验位由 prepare 补上。
	 */
	public static class IsbnWriter extends Ean13Writer {

		@Override
		public EncodeParams prepare(String content) {
			if (content.matches("\\d{9}[\\dXx]?")) {
				content = "978" + content.substring(0, 9);
			}
			return new EncodeParams(super.prepare(content), BarcodeFormat.ISBN);
		}

		@Override
		public boolean[] encode(String content) {
			if (!content.matches("97[89]\\d*")) {
				throw new IllegalArgumentException("Not an ISBN: " + content);
			}
			return super.encode(content);
		}
	}
}
