package com.syrovia.lpapi;

import android.graphics.Bitmap;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrintDocument;

import java.io.InputStream;

/**
 * 标签画布：按作业、页面绘制文本、条码、图形和图像，单位为 0.01毫米，按打印分辨率生成页面图像。
 * <p>
 * 绘制函数成功时返回 0，失败时返回非 0（没有打开的页面、文本为空、图像无法解码、条码放不下等）。
 * 对象框为 (left, top, width, height)；对象旋转方向、对齐方式等设置作用于之后绘制的对象。
 */
public interface IAtBitmap extends PrintDocument {

	class Factory {
		/**
		 * 创建画布。打印分辨率在 startJob 时确定：setDPI 设置的值（创建参数 PRINT_DPI，打印时引擎按它换算到打印机的分辨率），否则已连接的打印机的分辨率，都没有时为 203。
		 */
		public static IAtBitmap createInstance(IDzPrinter printer) {
			return new AtBitmap(printer);
		}
	}

	/**
	 * 字体样式，可按位组合。
	 */
	interface FontStyle {
		int REGULAR = 0;
		int BOLD = 1;
		int ITALIC = 2;
		int BOLD_ITALIC = 3;
		int UNDERLINE = 4;
		int STRIKEOUT = 8;
	}

	/**
	 * 对象内容在对象框中的对齐方式。
	 */
	interface ItemAlignment {
		int LEFT = 0;
		int TOP = 0;
		int CENTER = 1;
		int MIDDLE = 1;
		int RIGHT = 2;
		int BOTTOM = 2;
	}

	/**
	 * 画笔对齐方式：线条以对象框的边为中心，或全部画在对象框内。
	 */
	interface PenAlignment {
		int CENTER = 0;
		int INSET = 1;
	}

	/**
	 * 一维条码类型，每个类型对应一个 {@link BarcodeFormat}。
	 */
	class BarcodeType1D {
		public static final int CODE_128 = 0;
		public static final int CODE_39 = 1;
		public static final int CODE_93 = 2;
		public static final int ECODE_39 = 3;
		public static final int EAN_13 = 4;
		public static final int EAN_8 = 5;
		public static final int UPC_A = 6;
		public static final int UPC_E = 7;
		public static final int ISBN = 8;
		public static final int ITF = 9;
		public static final int ITF_14 = 10;
		public static final int CODABAR = 11;
		public static final int CHINA_POST = 12;
		public static final int MATRIX_25 = 13;
		public static final int INDUSTRIAL_25 = 14;

		private static final BarcodeFormat[] FORMATS = { BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
				BarcodeFormat.CODE_93, BarcodeFormat.ECODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
				BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.ISBN, BarcodeFormat.ITF, BarcodeFormat.ITF_14,
				BarcodeFormat.CODABAR, BarcodeFormat.CHINA_POST, BarcodeFormat.MATRIX_25, BarcodeFormat.INDUSTRIAL_25 };

		/**
		 * 条码类型对应的格式，未知类型返回 null。
		 */
		static BarcodeFormat toFormat(int type) {
			return (type >= 0 && type < FORMATS.length) ? FORMATS[type] : null;
		}
	}

	/**
	 * 设置打印分辨率，即创建参数 PRINT_DPI。
	 */
	void setDPI(int dpi);

	/**
	 * 开始一个作业并打开第一页。
	 *
	 * @param width         页面宽度，0.01毫米
	 * @param height        页面高度，0.01毫米
	 * @param background    背景色，0 为白色，同 setBackground
	 * @param imageRotation 页面图像的旋转角度：0、90、180、270，作用于 getPages 返回的页面
	 * @param copies        份数：getPages 中每页重复的次数
	 * @param jobName       作业名称，可为 null，仅作标识
	 */
	int startJob(int width, int height, int background, int imageRotation, int copies, String jobName);

	/**
	 * 开始新的一页（当前页先结束）。
	 */
	int startPage();

	int endPage();

	/**
	 * 结束作业（结束当前页），之后页面仍可由 getPages 取得。
	 */
	int endJob();

	/**
	 * 放弃当前作业及其所有页面。
	 */
	void abortJob();

	/**
	 * 设置绘制参数。读取的参数：FONT_NAME（String，字体名称，如 "serif"，默认为系统字体）。
	 */
	void setDrawParam(String name, Object value);

	/**
	 * 对象旋转方向：0、90、180、270（顺时针），对象内容在对象框内旋转。
	 */
	int getItemOrientation();

	void setItemOrientation(int orientation);

	int getItemHorizontalAlignment();

	void setItemHorizontalAlignment(int alignment);

	int getItemVerticalAlignment();

	void setItemVerticalAlignment(int alignment);

	int getItemPenAlignment();

	void setItemPenAlignment(int alignment);

	/**
	 * 页面背景色，0 为白色。
	 */
	void setBackground(int color);

	/**
	 * 绘制文本，自动换行，放不下时缩小字号。
	 *
	 * @param fontHeight 字号，0.01毫米；0 表示从对象框高度开始
	 * @param fontStyle  字体样式 {@link FontStyle}
	 * @param indent     首行缩进，单位为字符（字号的倍数）
	 */
	int drawText(String text, int left, int top, int width, int height, int fontHeight, int fontStyle, float indent);

	/**
	 * 绘制文本。
	 *
	 * @param fixFontSize 是否固定字号；否则放不下时缩小字号
	 * @param wordWrap    是否在对象框宽度内自动换行；否则只在换行符处换行
	 */
	int drawText(String text, int left, int top, int width, int height, int fontHeight, int fontStyle, float indent,
			boolean fixFontSize, boolean wordWrap);

	/**
	 * 绘制 HTML 富文本（Html.fromHtml），自动换行，放不下时缩小字号。
	 */
	int drawRichText(String html, int left, int top, int width, int height, int fontHeight, int fontStyle);

	/**
	 * 返回文本在对象框中（自动换行、缩小字号后）实际使用的字号，0.01毫米。
	 */
	int measureFontHeight(String text, int left, int top, int width, int height, int fontHeight, float indent);

	/**
	 * 绘制一维条码，条码下方的 barcodeHeight 以外的高度用于显示条码文本。
	 *
	 * @param barcodeType   {@link BarcodeType1D}
	 * @param barcodeHeight 条的高度，0.01毫米；不大于 0 或不小于 height 时为 height（不显示文本）
	 */
	int draw1DBarcode(String text, int barcodeType, int left, int top, int width, int height, int barcodeHeight);

	int draw2DQRCode(String text, int left, int top, int width, int height);

	int draw2DDataMatrix(String text, int left, int top, int width, int height);

	int drawRectangle(int left, int top, int width, int height, int lineWidth);

	int drawFillRectangle(int left, int top, int width, int height);

	/**
	 * @param radius 圆角半径
	 * @param fill   非 0 时填充
	 */
	int drawRoundRectangle(int left, int top, int width, int height, int radius, int lineWidth, int fill);

	/**
	 * 填充圆角矩形，lineWidth 不使用。
	 */
	int drawFillRoundRectangle(int left, int top, int width, int height, int radius, int lineWidth);

	int drawEllipse(int left, int top, int width, int height, int lineWidth);

	/**
	 * 绘制圆。
	 */
	int drawEllipse(int left, int top, int diameter, int lineWidth);

	int drawFillEllipse(int left, int top, int width, int height);

	/**
	 * 填充圆。
	 */
	int drawFillEllipse(int left, int top, int diameter);

	/**
	 * 从 (left, top) 到 (left + width, top + height) 画线。
	 */
	int drawLine(int left, int top, int width, int height, int lineWidth);

	/**
	 * 画虚线，dash 为线段与间隔的长度（偶数个），dashPhase 为起始偏移，单位都是 0.01毫米。
	 */
	int drawDashLine(int left, int top, int width, int height, int lineWidth, int[] dash, int dashPhase);

	int drawDashLine(int left, int top, int width, int height, int lineWidth, int dash1, int dash2);

	int drawDashLine(int left, int top, int width, int height, int lineWidth, int dash1, int dash2, int dash3, int dash4);

	/**
	 * 绘制图像文件，保持宽高比放入对象框，按对齐方式放置。
	 */
	int drawImage(String fileName, int left, int top, int width, int height);

	/**
	 * 按实际尺寸绘制图像文件：图像的一个像素为页面的一个像素。
	 */
	int drawImage(String fileName, int left, int top);

	/**
	 * 绘制图像文件并二值化：灰度小于 threshold（0～255）的像素为黑色，其余为白色。
	 */
	int drawImage(String fileName, int left, int top, int width, int height, int threshold);

	int drawBitmap(Bitmap bitmap, int left, int top, int width, int height);

	int drawBitmap(Bitmap bitmap, int left, int top);

	int drawBitmap(Bitmap bitmap, int left, int top, int width, int height, int threshold);

	int drawBitmap(InputStream stream, int left, int top, int width, int height);

	int drawBitmap(InputStream stream, int left, int top);

	int drawBitmap(InputStream stream, int left, int top, int width, int height, int threshold);
}
