/*
 * Encodes the 2 of 5 barcode family: ITF and ITF-14 go through ZXing's ITFWriter, while the
 * industrial, matrix and China Post variants are built here from the DIGITS table by
 * TwoOfFiveWriter. Each of those subclasses only supplies a start pattern, a stop pattern and a
 * layout flag; encode turns them into a width string and then into modules.
 */
package com.syrovia.codec.oned;

import com.google.zxing.oned.ITFWriter;
import com.syrovia.barcode.BarcodeWriter.EncodeParams;
import com.syrovia.codec.BarcodeFormat;

import java.util.Arrays;

/**
 * 交叉 2 of 5（ITF），由 ZXing 编码；只接受偶数个数字
 */
public class ItfWriter extends OneDimensionalWriter {

	/**
	 * 数字 0-9 的五个元素，1 为宽元素。前四个元素的权为 1、2、4、7，第五个为偶校验位，0 记为 4 + 7。
	 */
	private static final String[] DIGITS = {
			"00110", "10001", "01001", "11000", "00101", "10100", "01100", "00011", "10010", "01010" };

	public ItfWriter() {
		super(BarcodeFormat.ITF, new ITFWriter());
	}

	/**
	 * ITF-14：14 位数字的 ITF，末位是 GS1 校验位；13 位数字时由 prepare 补上校验位
	 */
	public static class Itf14Writer extends ItfWriter {

		@Override
		public EncodeParams prepare(String content) {
			// Only exactly 13 digits get a check digit; any other input passes unchanged, and
			// encode rejects it unless it already has 14 digits.
			return new EncodeParams(BarcodeFormat.ITF_14,
					content.matches("\\d{13}") ? content + UpcEanWriter.checkDigit(content) : content);
		}

		@Override
		public boolean[] encode(String content) {
			if (!content.matches("\\d{14}")) {
				throw new IllegalArgumentException("ITF-14 needs 14 digits: " + content);
			}
			return super.encode(content);
		}
	}

	/**
	 * 非交叉的 2 of 5 码：只接受数字，不加校验位。宽元素为窄元素的 3 倍。
	 */
	static class TwoOfFiveWriter extends OneDimensionalWriter {

		/** 起始符和终止符的元素宽度，条空交替，从条开始 */
		private final String start;
		private final String stop;
		/** true：只用条表示数字，每条后跟一个窄空；false：条空交替表示数字，字符之间加一个窄空 */
		private final boolean barsOnly;

		TwoOfFiveWriter(BarcodeFormat format, String start, String stop, boolean barsOnly) {
			// No ZXing writer is passed; encode is overridden, so the inherited writer field stays
			// null and is not used.
			super(format, null);
			this.start = start;
			this.stop = stop;
			this.barsOnly = barsOnly;
		}

		@Override
		public boolean[] encode(String content) {
			StringBuilder widths = new StringBuilder(start);
			for (char c : content.toCharArray()) {
				if (c < '0' || c > '9') {
					throw new IllegalArgumentException("Only digits: " + content);
				}
				// Wide elements become width 3 and narrow ones width 1; with barsOnly a narrow
				// space follows each element, so one digit adds ten widths, otherwise five plus
				// the trailing space below.
				for (char element : DIGITS[c - '0'].toCharArray()) {
					widths.append(element == '1' ? '3' : '1').append(barsOnly ? "1" : "");
				}
				widths.append(barsOnly ? "" : "1");
			}
			widths.append(stop);
			int total = 0;
			for (int i = 0; i < widths.length(); i++) {
				total += widths.charAt(i) - '0';
			}
			boolean[] modules = new boolean[total];
			// Even indexes are bars. Start patterns and digit groups all have an even number of
			// widths (6 or 4, and 10 or 6), so every digit starts on a bar; for Industrial 2 of 5
			// the content 1 gives 10 + 14 + 9 = 33 modules.
			for (int i = 0, x = 0; i < widths.length(); i++) {
				int width = widths.charAt(i) - '0';
				Arrays.fill(modules, x, x + width, i % 2 == 0);
				x += width;
			}
			return modules;
		}
	}

	/**
	 * 工业 2 of 5（Industrial / Standard 2 of 5）：只用条表示数字，每个数字五条、两条宽，条之间为窄空；
	 * 起始符为宽条、宽条、窄条，终止符为宽条、窄条、宽条。
	 */
	public static class Industrial25Writer extends TwoOfFiveWriter {

		public Industrial25Writer() {
			super(BarcodeFormat.INDUSTRIAL_25, "313111", "31113", true);
		}
	}

	/**
	 * 矩阵 2 of 5（Matrix 2 of 5）：每个数字三条两空、条空交替，五个元素中两个宽，每个数字和起始符后加一个窄空；
	 * 起始符和终止符都是宽条、窄空、窄条、窄空、窄条。
	 */
	public static class Matrix25Writer extends TwoOfFiveWriter {

		public Matrix25Writer() {
			super(BarcodeFormat.MATRIX_25, "311111", "31111", false);
		}
	}

	/**
	 * 中国邮政码（Datalogic 2 of 5）：数字的编码与矩阵 2 of 5 相同；起始符为窄条、窄空、窄条、窄空，
	 * 终止符为宽条、窄空、窄条。
	 */
	public static class ChinaPostWriter extends TwoOfFiveWriter {

		public ChinaPostWriter() {
			super(BarcodeFormat.CHINA_POST, "1111", "311", false);
		}
	}
}
