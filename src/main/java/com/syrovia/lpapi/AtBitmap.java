/*
 * Renders label pages into Android bitmaps measured in 0.01 mm units. startJob fixes the page
 * size, background, rotation, copy count and a scale derived from a DPI; each page then gets a
 * bitmap whose canvas is scaled so drawing calls take 0.01 mm coordinates. Each drawing call goes
 * through draw, which moves and rotates the canvas into the item's box according to the item
 * orientation and passes the box size to an Item callback. endPage moves the current page into a
 * list, and getPages lays each page over the background, rotates it and repeats it copies times.
 * Drawing with no open page returns ERROR_NO_PAGE.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.barcode.DataMatrixWriter;
import com.syrovia.barcode.EncodeResult;
import com.syrovia.barcode.LinearBarcodeWriter;
import com.syrovia.barcode.QrCodeWriter;
import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.common.BitMatrix;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IAtBitmap 的实现：每页一个位图，画布缩放为 0.01毫米单位；页面在 getPages 时铺上背景色并旋转。
 */
class AtBitmap implements IAtBitmap {
	private static final int ERROR_NO_PAGE = 1; // 没有打开的作业或页面
	private static final int ERROR_DRAW = 2; // 参数不对或内容无法绘制
	/**
	 * Indexed by align(): 0 is normal/left, 1 is centre, 2 is opposite.
	 */
	private static final Layout.Alignment[] ALIGNS = { Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER,
			Layout.Alignment.ALIGN_OPPOSITE };

	/**
	 * 在对象框（已旋转，原点为框的左上角）中绘制一个对象，宽高为 0.01毫米。
	 */
	private interface Item {
		/**
		 * Returning false makes draw report ERROR_DRAW. For 90 and 270 degree orientations, width
		 * and height arrive already swapped.
		 */
		boolean draw(Canvas canvas, float width, float height);
	}

	private final IDzPrinter mPrinter;
	/**
	 * FONT_NAME is the only key this class reads.
	 */
	private final Map<String, Object> mParams = new HashMap<>();
	private final List<Bitmap> mPages = new ArrayList<>();
	private int mDPI;
	/**
	 * Holds 203 DPI until startJob recomputes it: 203 / 2540 ≈ 0.0799 pixels per unit.
	 */
	private float mScale = 203 / 2540f; // 每 0.01毫米的像素数
	private int mWidth, mHeight, mBackground, mRotation, mCopies;
	private boolean mInJob;
	private Bitmap mPage;
	private Canvas mCanvas;
	private int mOrientation, mHAlign, mVAlign, mPenAlign;

	AtBitmap(IDzPrinter printer) {
		mPrinter = printer;
	}

	@Override
	public void setDPI(int dpi) {
		mDPI = dpi;
	}

	@Override
	public int startJob(int width, int height, int background, int imageRotation, int copies, String jobName) {
		// Starting a job discards all pages left from any previous job.
		abortJob();
		if (width <= 0 || height <= 0) {
			return ERROR_DRAW;
		}
		IDzPrinter.PrinterInfo info = (mPrinter == null) ? null : mPrinter.getPrinterInfo();
		// The DPI comes from an explicit setDPI value, else the printer's reported deviceDPI, else
		// 203. At 300 DPI, mScale is about 0.118, so a 5000-unit (50 mm) width becomes a 591-pixel
		// page.
		int dpi = mDPI > 0 ? mDPI : (info != null && info.deviceDPI > 0) ? info.deviceDPI : 203;
		mScale = dpi / 2540f;
		mWidth = width;
		mHeight = height;
		mBackground = background;
		mRotation = imageRotation;
		// A copies value of zero or less still produces one copy.
		mCopies = Math.max(1, copies);
		mInJob = true;
		return startPage();
	}

	@Override
	public int startPage() {
		if (!mInJob) {
			return ERROR_NO_PAGE;
		}
		// Calling startPage with a page already open closes that page first, so no page is lost.
		endPage();
		// Width and height are rounded to whole pixels, with at least one pixel each.
		mPage = Bitmap.createBitmap(Math.max(1, Math.round(mWidth * mScale)), Math.max(1, Math.round(mHeight * mScale)),
				Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mPage);
		// From here on, every coordinate given to the canvas is in 0.01 mm.
		mCanvas.scale(mScale, mScale);
		return 0;
	}

	@Override
	public int endPage() {
		if (mPage == null) {
			return ERROR_NO_PAGE;
		}
		mPages.add(mPage);
		mPage = null;
		mCanvas = null;
		return 0;
	}

	@Override
	public int endJob() {
		if (!mInJob) {
			return ERROR_NO_PAGE;
		}
		// The pages are kept for getPages; only abortJob or the next startJob clears them.
		endPage();
		mInJob = false;
		return 0;
	}

	@Override
	public void abortJob() {
		mPages.clear();
		mPage = null;
		mCanvas = null;
		mInJob = false;
	}

	/**
	 * 已结束的页面和当前页面，铺上背景色、按 imageRotation 旋转，每页重复 copies 次；页面的 density 为绘制的 DPI。
	 */
	@Override
	public List<Bitmap> getPages() {
		// The open page is included as well, so getPages works before endPage or endJob.
		List<Bitmap> pages = new ArrayList<>(mPages);
		if (mPage != null) {
			pages.add(mPage);
		}
		List<Bitmap> result = new ArrayList<>();
		for (Bitmap page : pages) {
			Bitmap out = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			// Page bitmaps start transparent, so this fill becomes the colour of every unpainted
			// area. A background of 0 is treated as white.
			canvas.drawColor(mBackground == 0 ? Color.WHITE : mBackground);
			canvas.drawBitmap(page, 0, 0, null);
			// A rotation of 90 or 270 swaps the output's width and height. Multiples of 360 skip
			// the matrix entirely.
			if (mRotation % 360 != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(mRotation);
				out = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, false);
			}
			// The DPI is recovered from mScale: at 300 DPI, 0.1181 × 2540 rounds back to 300.
			out.setDensity(Math.round(mScale * 2540)); // 绘制时的分辨率
			for (int i = 0; i < mCopies; i++) {
				// The same Bitmap object is added copies times; it is not duplicated.
				result.add(out);
			}
		}
		return result;
	}

	@Override
	public void setDrawParam(String name, Object value) {
		mParams.put(name, value);
	}

	@Override
	public int getItemOrientation() {
		return mOrientation;
	}

	@Override
	public void setItemOrientation(int orientation) {
		mOrientation = orientation;
	}

	@Override
	public int getItemHorizontalAlignment() {
		return mHAlign;
	}

	@Override
	public void setItemHorizontalAlignment(int alignment) {
		mHAlign = alignment;
	}

	@Override
	public int getItemVerticalAlignment() {
		return mVAlign;
	}

	@Override
	public void setItemVerticalAlignment(int alignment) {
		mVAlign = alignment;
	}

	@Override
	public int getItemPenAlignment() {
		return mPenAlign;
	}

	@Override
	public void setItemPenAlignment(int alignment) {
		mPenAlign = alignment;
	}

	@Override
	public void setBackground(int color) {
		mBackground = color;
	}

	//----------------------------------------------------------------------------

	private boolean swapped() {
		// For 90 and 270 degree item orientations, draw swaps the box's width and height.
		return mOrientation == 90 || mOrientation == 270;
	}

	private static int align(int alignment) {
		// Only 1 and 2 are honoured; every other value acts as 0. Multiplying free space by
		// align(x) / 2 yields none, half or all of it, which places the item at the start, the
		// centre or the end.
		return (alignment == 1 || alignment == 2) ? alignment : 0;
	}

	/**
	 * 0.01毫米取整到像素边界。
	 */
	private float snap(float value) {
		// Rounds to whole pixels so edges land on pixel boundaries. At 203 DPI, 130 units is 10.39
		// px, which rounds to 10 px and maps back to about 125.1 units.
		return Math.round(value * mScale) / mScale;
	}

	private int px(float value) {
		// Truncates to whole pixels, whereas snap rounds.
		return (int) (value * mScale);
	}

	/**
	 * 把画布移到对象框并按对象旋转方向旋转，再绘制对象。
	 */
	private int draw(float left, float top, float width, float height, Item item) {
		if (mCanvas == null) {
			return ERROR_NO_PAGE;
		}
		// Any orientation other than 90, 180 or 270 draws unrotated.
		int o = (swapped() || mOrientation == 180) ? mOrientation : 0;
		mCanvas.save();
		// The origin moves to the corner that becomes top-left after the clockwise rotation: the
		// box's top-right for 90, its bottom-right for 180 and its bottom-left for 270.
		mCanvas.translate(snap((o == 90 || o == 180) ? left + width : left), snap((o == 180 || o == 270) ? top + height : top));
		mCanvas.rotate(o);
		try {
			return item.draw(mCanvas, swapped() ? height : width, swapped() ? width : height) ? 0 : ERROR_DRAW;
		} finally {
			// Restoring in finally stops the translation and rotation from carrying over into the
			// next item, even if drawing throws.
			mCanvas.restore();
		}
	}

	//----------------------------------------------------------------------------

	private TextPaint textPaint(float size, int style) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		Object name = mParams.get("FONT_NAME");
		// Only the style bits under FontStyle.BOLD_ITALIC go to the typeface; underline and
		// strikeout are set on the paint instead.
		paint.setTypeface(Typeface.create(name == null ? null : name.toString(), style & FontStyle.BOLD_ITALIC));
		paint.setUnderlineText((style & FontStyle.UNDERLINE) != 0);
		paint.setStrikeThruText((style & FontStyle.STRIKEOUT) != 0);
		paint.setTextSize(size);
		return paint;
	}

	/**
	 * 排版文本；不固定字号时每次缩小 10%，直到放入框中。
	 */
	private Layout layout(CharSequence text, float width, float height, float size, int style, float indent,
			boolean fixFontSize, boolean wordWrap, int alignment) {
		if (size <= 0) {
			// A font height of zero or less starts the search from the full box height.
			size = height;
		}
		for (;;) {
			TextPaint paint = textPaint(size, style);
			// indent is a multiple of the font size: an indent of 2 at size 300 shifts the first
			// line by 600 units.
			int first = (int) (indent * size);
			// Without word wrap, the layout is as wide as the text's widest line plus the indent,
			// so it breaks only at explicit newlines. It can then be wider than the box, which the
			// fit test below catches.
			int w = wordWrap ? (int) width : (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + first;
			Layout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, w))
					.setAlignment(ALIGNS[align(alignment)]).setIndents(new int[] { first, 0 }, null).build();
			// The search stops at a fixed size, once the size falls below 10 units (0.1 mm), or
			// when the layout fits. For example, a size of 400 that does not fit tries 360, then
			// 324, and so on.
			if (fixFontSize || size < 10 || (layout.getWidth() <= width && layout.getHeight() <= height)) {
				return layout;
			}
			size *= 0.9f;
		}
	}

	private static boolean drawLayout(Canvas canvas, Layout layout, float width, float height, int hAlign, int vAlign) {
		// The free space is negative when the text overflows, which shifts the block up or left
		// rather than clipping it.
		canvas.translate((width - layout.getWidth()) * align(hAlign) / 2, (height - layout.getHeight()) * align(vAlign) / 2);
		layout.draw(canvas);
		return true;
	}

	private int drawText(CharSequence text, int left, int top, int width, int height, int fontHeight, int fontStyle,
			float indent, boolean fixFontSize, boolean wordWrap) {
		return draw(left, top, width, height, new Item() {
			@Override
			public boolean draw(Canvas c, float w, float h) {
				// Empty text reports ERROR_DRAW. w and h already reflect any swap for rotated
				// boxes.
				return !TextUtils.isEmpty(text) && drawLayout(c,
						layout(text, w, h, fontHeight, fontStyle, indent, fixFontSize, wordWrap, mHAlign), w, h, mHAlign, mVAlign);
			}
		});
	}

	@Override
	public int drawText(String text, int left, int top, int width, int height, int fontHeight, int fontStyle, float indent) {
		return drawText(text, left, top, width, height, fontHeight, fontStyle, indent, false, true);
	}

	@Override
	public int drawText(String text, int left, int top, int width, int height, int fontHeight, int fontStyle, float indent,
			boolean fixFontSize, boolean wordWrap) {
		return drawText((CharSequence) text, left, top, width, height, fontHeight, fontStyle, indent, fixFontSize, wordWrap);
	}

	@Override
	public int drawRichText(String html, int left, int top, int width, int height, int fontHeight, int fontStyle) {
		CharSequence text = TextUtils.isEmpty(html) ? null : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		// 去掉转换后末尾的换行（如 <p> 段落），以免按多余的空行排版
		while (!TextUtils.isEmpty(text) && text.charAt(text.length() - 1) == '\n') {
			text = text.subSequence(0, text.length() - 1);
		}
		return drawText(text, left, top, width, height, fontHeight, fontStyle, 0, false, true);
	}

	@Override
	public int measureFontHeight(String text, int left, int top, int width, int height, int fontHeight, float indent) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		// Runs the same shrink-to-fit search that drawing uses, without drawing anything, and
		// returns the font size it ends with, rounded.
		Layout layout = layout(text, swapped() ? height : width, swapped() ? width : height, fontHeight, FontStyle.REGULAR, indent, false,
				true, ItemAlignment.LEFT);
		return Math.round(layout.getPaint().getTextSize());
	}

	//----------------------------------------------------------------------------

	/**
	 * 画条码矩阵，每个模块为整数个像素（由目标大小决定）。
	 */
	private void drawModules(Canvas canvas, BitMatrix matrix, float x, float y, float width, float height) {
		x = snap(x);
		y = snap(y);
		// The matrix bitmap is stretched onto the rectangle. Callers size that rectangle to a
		// whole multiple of the matrix dimensions, so every module covers the same number of
		// pixels.
		canvas.drawBitmap(BarcodeWriter.toBitmap(matrix), null, new RectF(x, y, x + width, y + height), null);
	}

	@Override
	public int draw1DBarcode(String text, int barcodeType, int left, int top, int width, int height, int barcodeHeight) {
		BarcodeFormat format = BarcodeType1D.toFormat(barcodeType);
		return draw(left, top, width, height, new Item() {
			@Override
			public boolean draw(Canvas c, float w, float h) {
				if (TextUtils.isEmpty(text) || format == null) {
					return false;
				}
				EncodeResult result = new LinearBarcodeWriter(format, null).encode(text, px(w), px(h));
				// k is the whole number of pixels per module across. A 95-module code in a
				// 300-pixel box gets k = 3, so the bars span 285 pixels. k = 0 means the box is
				// narrower than the code.
				int k = (result.matrix == null) ? 0 : px(w) / result.matrix.getWidth();
				if (k == 0) {
					return false;
				}
				float bw = k * result.matrix.getWidth() / mScale;
				// barcodeHeight applies only when it is positive and less than the box height. The
				// leftover strip below the bars holds result.params.content as text.
				float bh = (barcodeHeight > 0 && barcodeHeight < h) ? barcodeHeight : h;
				float x = (w - bw) * align(mHAlign) / 2;
				drawModules(c, result.matrix, x, 0, bw, bh);
				if (bh < h) {
					c.translate(x, bh);
					// The text is centred on the bar width and starts with the strip's full height
					// as its font size, shrinking until it fits.
					drawLayout(c, layout(result.params.content, bw, h - bh, h - bh, FontStyle.REGULAR, 0, false, false, ItemAlignment.CENTER), bw, h - bh,
							ItemAlignment.CENTER, ItemAlignment.TOP);
				}
				return true;
			}
		});
	}

	private int draw2D(BarcodeWriter writer, String text, int left, int top, int width, int height) {
		return draw(left, top, width, height, new Item() {
			@Override
			public boolean draw(Canvas c, float w, float h) {
				BitMatrix matrix = TextUtils.isEmpty(text) ? null : writer.encode(text, px(w), px(h)).matrix;
				// k takes the tighter direction so the square modules fit both ways: a 25×25
				// matrix in a 200×150 pixel box gets k = min(8, 6) = 6.
				int k = (matrix == null) ? 0 : Math.min(px(w) / matrix.getWidth(), px(h) / matrix.getHeight());
				if (k == 0) {
					return false;
				}
				float cw = k * matrix.getWidth() / mScale, ch = k * matrix.getHeight() / mScale;
				drawModules(c, matrix, (w - cw) * align(mHAlign) / 2, (h - ch) * align(mVAlign) / 2, cw, ch);
				return true;
			}
		});
	}

	@Override
	public int draw2DQRCode(String text, int left, int top, int width, int height) {
		return draw2D(new QrCodeWriter(), text, left, top, width, height);
	}

	@Override
	public int draw2DDataMatrix(String text, int left, int top, int width, int height) {
		return draw2D(new DataMatrixWriter(), text, left, top, width, height);
	}

	//----------------------------------------------------------------------------

	private static Paint pen(int lineWidth, boolean fill) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		return paint;
	}

	/**
	 * 矩形、圆角矩形和椭圆；画笔 INSET 时线条向内缩进半个线宽，全部在框内。
	 */
	private int drawShape(int left, int top, int width, int height, int radius, int lineWidth, boolean fill, boolean oval) {
		return draw(left, top, width, height, new Item() {
			@Override
			public boolean draw(Canvas c, float w, float h) {
				// For an outline with INSET pen alignment, the rectangle is pulled in by half the
				// line width, so a 20-unit line stays inside the box. Otherwise the stroke
				// straddles the box edge.
				float d = (!fill && mPenAlign == PenAlignment.INSET) ? lineWidth / 2f : 0;
				RectF rect = new RectF(d, d, w - d, h - d);
				if (oval) {
					c.drawOval(rect, pen(lineWidth, fill));
				} else {
					c.drawRoundRect(rect, radius, radius, pen(lineWidth, fill));
				}
				return true;
			}
		});
	}

	@Override
	public int drawRectangle(int left, int top, int width, int height, int lineWidth) {
		return drawShape(left, top, width, height, 0, lineWidth, false, false);
	}

	@Override
	public int drawFillRectangle(int left, int top, int width, int height) {
		return drawShape(left, top, width, height, 0, 0, true, false);
	}

	@Override
	public int drawRoundRectangle(int left, int top, int width, int height, int radius, int lineWidth, int fill) {
		// Any non-zero fill value fills the shape.
		return drawShape(left, top, width, height, radius, lineWidth, fill != 0, false);
	}

	@Override
	public int drawFillRoundRectangle(int left, int top, int width, int height, int radius, int lineWidth) {
		return drawShape(left, top, width, height, radius, lineWidth, true, false);
	}

	@Override
	public int drawEllipse(int left, int top, int width, int height, int lineWidth) {
		return drawShape(left, top, width, height, 0, lineWidth, false, true);
	}

	@Override
	public int drawEllipse(int left, int top, int diameter, int lineWidth) {
		return drawShape(left, top, diameter, diameter, 0, lineWidth, false, true);
	}

	@Override
	public int drawFillEllipse(int left, int top, int width, int height) {
		return drawShape(left, top, width, height, 0, 0, true, true);
	}

	@Override
	public int drawFillEllipse(int left, int top, int diameter) {
		return drawShape(left, top, diameter, diameter, 0, 0, true, true);
	}

	@Override
	public int drawLine(int left, int top, int width, int height, int lineWidth) {
		return drawDashLine(left, top, width, height, lineWidth, null, 0);
	}

	@Override
	public int drawDashLine(int left, int top, int width, int height, int lineWidth, int[] dash, int dashPhase) {
		return draw(left, top, width, height, new Item() {
			@Override
			public boolean draw(Canvas c, float w, float h) {
				Paint paint = pen(lineWidth, false);
				if (dash != null) {
					// A dash pattern needs an even number of intervals, at least two (on, off,
					// ...); any other count is a draw error.
					if (dash.length < 2 || dash.length % 2 != 0) {
						return false;
					}
					float[] intervals = new float[dash.length];
					for (int i = 0; i < dash.length; i++) {
						intervals[i] = dash[i];
					}
					paint.setPathEffect(new DashPathEffect(intervals, dashPhase));
				}
				Path path = new Path();
				// The line runs from the box's top-left to its bottom-right in the item's
				// orientation. A height of 0 gives a horizontal line.
				path.lineTo(w, h);
				c.drawPath(path, paint);
				return true;
			}
		});
	}

	@Override
	public int drawDashLine(int left, int top, int width, int height, int lineWidth, int dash1, int dash2) {
		return drawDashLine(left, top, width, height, lineWidth, new int[] { dash1, dash2 }, 0);
	}

	@Override
	public int drawDashLine(int left, int top, int width, int height, int lineWidth, int dash1, int dash2, int dash3, int dash4) {
		return drawDashLine(left, top, width, height, lineWidth, new int[] { dash1, dash2, dash3, dash4 }, 0);
	}

	//----------------------------------------------------------------------------

	/**
	 * 灰度（透明按白色）小于 threshold 的像素为黑色，其余为白色。
	 */
	private static Bitmap threshold(Bitmap bitmap, int threshold) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Integer luma weights of 0.299, 0.587 and 0.114.
			int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			// Blends toward white by alpha, so fully transparent pixels become 255. For example,
			// gray 0 at alpha 128 gives 255 - 255×128/255 = 127.
			gray = 255 - (255 - gray) * Color.alpha(p) / 255;
			pixels[i] = (gray < threshold) ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 保持宽高比放入框中，按对齐方式放置；threshold 小于 0 时不二值化。
	 */
	private int drawImage(Bitmap bitmap, float left, float top, float width, float height, int threshold) {
		return draw(left, top, width, height, new Item() {
			@Override
			public boolean draw(Canvas c, float w, float h) {
				if (bitmap == null) {
					return false;
				}
				// The uniform scale is the smaller ratio, so a 400×200 image in a 1000×1000 box is
				// scaled by 2.5 to 1000×500.
				float s = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
				float iw = bitmap.getWidth() * s, ih = bitmap.getHeight() * s;
				float x = snap((w - iw) * align(mHAlign) / 2), y = snap((h - ih) * align(mVAlign) / 2);
				Bitmap b = (threshold < 0) ? bitmap
						: threshold(Bitmap.createScaledBitmap(bitmap, Math.max(1, px(iw)), Math.max(1, px(ih)), true), threshold);
				// Filtering is applied only to images that are not thresholded; a thresholded
				// bitmap already matches the target pixel size.
				c.drawBitmap(b, null, new RectF(x, y, x + iw, y + ih), (threshold < 0) ? new Paint(Paint.FILTER_BITMAP_FLAG) : null);
				return true;
			}
		});
	}

	/**
	 * 实际尺寸：图像的一个像素为页面的一个像素。
	 */
	private int drawImage(Bitmap bitmap, int left, int top) {
		// One image pixel spans 1 / mScale units, so at 203 DPI a 100-pixel-wide image is about
		// 1251 units wide. A null bitmap gives an empty box and a draw error.
		float w = (bitmap == null) ? 0 : bitmap.getWidth() / mScale, h = (bitmap == null) ? 0 : bitmap.getHeight() / mScale;
		// The sizes are swapped for 90 and 270 orientations so that, once draw swaps them back,
		// the image keeps its pixel size.
		return drawImage(bitmap, left, top, swapped() ? h : w, swapped() ? w : h, -1);
	}

	@Override
	public int drawImage(String fileName, int left, int top, int width, int height) {
		// A file that cannot be decoded yields null, which is reported as ERROR_DRAW.
		return drawImage(BitmapFactory.decodeFile(fileName), left, top, width, height, -1);
	}

	@Override
	public int drawImage(String fileName, int left, int top) {
		return drawImage(BitmapFactory.decodeFile(fileName), left, top);
	}

	@Override
	public int drawImage(String fileName, int left, int top, int width, int height, int threshold) {
		return drawImage(BitmapFactory.decodeFile(fileName), left, top, width, height, threshold);
	}

	@Override
	public int drawBitmap(Bitmap bitmap, int left, int top, int width, int height) {
		return drawImage(bitmap, left, top, width, height, -1);
	}

	@Override
	public int drawBitmap(Bitmap bitmap, int left, int top) {
		return drawImage(bitmap, left, top);
	}

	@Override
	public int drawBitmap(Bitmap bitmap, int left, int top, int width, int height, int threshold) {
		return drawImage(bitmap, left, top, width, height, threshold);
	}

	@Override
	public int drawBitmap(InputStream stream, int left, int top, int width, int height) {
		return drawImage(BitmapFactory.decodeStream(stream), left, top, width, height, -1);
	}

	@Override
	public int drawBitmap(InputStream stream, int left, int top) {
		return drawImage(BitmapFactory.decodeStream(stream), left, top);
	}

	@Override
	public int drawBitmap(InputStream stream, int left, int top, int width, int height, int threshold) {
		return drawImage(BitmapFactory.decodeStream(stream), left, top, width, height, threshold);
	}
}
