package com.syrovia.lpapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syrovia.ble.BluetoothUtil;
import com.syrovia.watermark.WaterMarkUtil;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.ViewUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 封装所有的API接口，入口为Factory;
 */
public class LPAPI {
	public static class Factory {
		/**
		 * 提供获取打印机地址的方法，统一地址
		 */
		public static IDzPrinter.PrinterAddress getPrinterAddress(BluetoothDevice device) {
			return BluetoothUtil.toPrinterAddress(device);
		}

		/**
		 * 查看指定图像在指定位置是否存在水印
		 */
		public static boolean hasWaterMark(String serial, byte[] buffer, int whereToCorner) {
			return WaterMarkUtil.contains(serial, buffer, whereToCorner);
		}

		public static LPAPI createInstance() {
			return createInstance((Callback) null);
		}

		public static LPAPI createInstance(Callback callback) {
			return createInstance((Bundle) null, callback);
		}

		public static LPAPI createInstance(Bundle options, Callback callback) {
			return new LPAPI(null, options, callback);
		}

		public static LPAPI createInstance(WebView webView) {
			return createInstance(webView, null);
		}

		public static LPAPI createInstance(WebView webView, Callback callback) {
			return createInstance(webView, "DzLPAPI", callback);
		}

		@SuppressLint("SetJavaScriptEnabled")
		public static LPAPI createInstance(WebView webView, String objName, Callback callback) {
			LPAPI lpapi = new LPAPI(callback);
			if (webView == null) {
				return lpapi;
			}

			try {
				if( Build.VERSION.SDK_INT >= 17) {
					webView.getSettings().setJavaScriptEnabled(true);
					webView.addJavascriptInterface(lpapi, objName);
				}
				else if ( Build.VERSION.SDK_INT>10 && Build.VERSION.SDK_INT < 17) {
					webView.removeJavascriptInterface("searchBoxJavaBridge_");
					webView.removeJavascriptInterface("accessibility");
					webView.removeJavascriptInterface("accessibilityTraversal");
				}
			} catch (Exception ignored) {
			}
			return lpapi;
		}
	}

	protected final IDzPrinter mPrinter;
	protected final IAtBitmap mBitmap;

	protected LPAPI() {
		this((Callback) null);
	}

	protected LPAPI(Callback callback) {
		this(null, callback);
	}

	protected LPAPI(IDzPrinter myPrinter, Callback callback) {
		this(myPrinter, null, callback);
	}

	protected LPAPI(IDzPrinter myPrinter, Bundle options, Callback callback) {
		ViewUtil.init();
		mPrinter = (myPrinter != null) ? myPrinter : IDzPrinter.Factory.getInstance(options);
		mBitmap = IAtBitmap.Factory.createInstance(mPrinter);
		if (options != null && options.containsKey("PRINT_DPI")) {
			mBitmap.setDPI(options.getInt("PRINT_DPI"));
		}
		mPrinter.init(null, callback);
	}

	/**
	 * @see IDzPrinter#discovery()
	 */
	public boolean discovery() {
		return mPrinter.discovery();
	}

	/**
	 * 停止搜索打印机
	 */
	public void stopDiscovery() {
		mPrinter.cancel(131072);
	}

	/**
	 * 是否支持当前设备
	 */
	public boolean isDeviceSupported(BluetoothDevice device, String tagname) {
		return IDzPrinter.Factory.isPrinterSupported(device, tagname);
	}

	//----------------------------------------------------------------------------

	/**
	 * 是否支持打印机
	 */
	@JavascriptInterface
	public boolean isPrinterSupported(String printerTitle, String tagname) {
		return IDzPrinter.Factory.isPrinterSupported(printerTitle, tagname);
	}

	/**
	 * 获取所有的打印机名字, 以 ',' 连接的字符串返回
	 */
	@JavascriptInterface
	public String getAllPrinters(String tagname) {
		List<IDzPrinter.PrinterAddress> printers = IDzPrinter.Factory.getAllPrinters(tagname);
		if (printers == null || printers.isEmpty()) {
			return "";
		}

		String result = "";
		for (IDzPrinter.PrinterAddress printer : printers) {
			result += "," + printer.shownName;
		}

		return result.substring(1);
	}

	public List<IDzPrinter.PrinterAddress> getAllPrinterAddresses(String tagname) {
		return IDzPrinter.Factory.getAllPrinters(tagname);
	}

	/**
	 * 取一个发现的打印机名字
	 */
	@JavascriptInterface
	public String getFirstPrinter(String tagname) {
		IDzPrinter.PrinterAddress device = getFirstPrinterAddress(tagname);
		if (device == null) {
			return "";
		}

		return device.shownName;
	}

	public IDzPrinter.PrinterAddress getFirstPrinterAddress(String tagname) {
		IDzPrinter.PrinterAddress device = getSearchedFirstPrinterAddress(tagname);
		if (device != null) {
			return device;
		}

		return IDzPrinter.Factory.getFirstPrinter(tagname);
	}

	private IDzPrinter.PrinterAddress getSearchedFirstPrinterAddress(String tagname) {
		List<IDzPrinter.PrinterAddress> searched = mPrinter.getDiscoveriedPrinterAddresses();
		if (searched == null || searched.size() == 0) {
			return null;
		}

		if (TextUtils.isEmpty(tagname)) {
			return searched.get(0);
		}

		List<String> blueName = Arrays.asList(tagname.split(";"));
		for (IDzPrinter.PrinterAddress printer : searched) {
			if (printer == null) {
				continue;
			}

			if (blueName.contains(printer.shownName)) {
				return printer;
			}
		}

		return null;
	}

	/**
	 * 打开一个打印机，异步的，会马上返回：
	 * 由于打开过程是卡顿的，因此通过回调通知打开状态
	 */
	@JavascriptInterface
	public boolean openPrinter(String tagname) {
		IDzPrinter.PrinterAddress printer = getFirstPrinterAddress(tagname);
		return printer != null && mPrinter.connect(printer);
	}

	/**
	 * 打开一个打印机，异步的，会马上返回：
	 * 由于打开过程是卡顿的，因此通过回调通知打开状态
	 */
	public boolean openPrinter(BluetoothDevice printer) {
		return mPrinter.connect(printer);
	}

	/**
	 * 打开一个打印机，异步的，会马上返回
	 */
	public boolean openPrinterByAddress(IDzPrinter.PrinterAddress address) {
		return mPrinter.connect(address);
	}

	/**
	 * 打开一个打印机，同步的，会等一段时间，超时或者打开完成才返回
	 */
	@JavascriptInterface
	public boolean openPrinterSync(String tagname) {
		IDzPrinter.PrinterAddress printer = getFirstPrinterAddress(tagname);
		return printer != null && mPrinter.connectSync(printer);
	}

	/**
	 * 打开一个打印机，同步的，会等一段时间，超时或者打开完成才返回
	 */
	public boolean openPrinterByAddressSync(IDzPrinter.PrinterAddress address) {
		return mPrinter.connectSync(address);
	}

	/**
	 * 获取打印机的名字
	 */
	@JavascriptInterface
	public String getPrinterName() {
		IDzPrinter.PrinterInfo info = mPrinter.getPrinterInfo();
		if (info == null) {
			return "";
		}
		return info.deviceName;
	}

	/**
	 *
	 * 获取打印机信息
	 */
	public IDzPrinter.PrinterInfo getPrinterInfo() {
		return mPrinter.getPrinterInfo();
	}

	/**
	 * 取打印机当前状态
	 */
	public IDzPrinter.PrinterState getPrinterState() {
		return mPrinter.getPrinterState();
	}

	/**
	 * 打印机是否连通
	 */
	@JavascriptInterface
	public boolean isPrinterOpened() {
		switch (mPrinter.getPrinterState()) {
			case Disconnected:
			case Connecting:
				return false;
			default:
				return true;
		}
	}

	/**
	 * 取消打开和打印中的任务，由于打开打印机是异步的，有时需要手动的停止
	 */
	@JavascriptInterface
	public void cancel() {
		mPrinter.cancel();
	}

	/**
	 * 关闭打开的打印机
	 */
	@JavascriptInterface
	public void closePrinter() {
		mPrinter.disconnect();
	}

	/**
	 * 重新打开上次打开过的打印机
	 */
	@JavascriptInterface
	public boolean reopenPrinter() {
		return mPrinter.reconnect();
	}

	/**
	 * 重新打开上次打开过的打印机，同步等待
	 */
	@JavascriptInterface
	public boolean reopenPrinterSync() {
		return mPrinter.reconnectSync();
	}

	/**
	 * 退出整个环境
	 */
	@JavascriptInterface
	public void quit() {
		mPrinter.quit();
	}

	/**
	 * 设置出纸类型
	 */
	public void setPrintPageGapType(int type) {
		IDzPrinter.Factory.setPrintPageGapType(type);
	}

	/**
	 * 设置间隙纸张定长长度
	 */
	public void setPrintPageGapLength(int length) {
		IDzPrinter.Factory.setPrintPageGapLength(length);
	}

	/**
	 * 打印浓度
	 */
	public void setPrintDarkness(int density) {
		IDzPrinter.Factory.setPrintDarkness(density);
	}

	/**
	 * 打印速度
	 */
	public void setPrintSpeed(int speed) {
		IDzPrinter.Factory.setPrintSpeed(speed);
	}

	/**
	 * 打印位图，打印的参数也在这里
	 */
	public boolean printBitmap(Bitmap bitmap, Bundle options) {
		return mPrinter.print(bitmap, options);
	}

	/**
	 * 打印内容
	 */
	public boolean printATBitmap(IAtBitmap image, Bundle options) {
		return mPrinter.print(image, options);
	}

	/**
	 * 等待打印机到某个状态
	 */
	public boolean waitPrinterState(IDzPrinter.PrinterState state, int timeout) {
		return mPrinter.waitPrinterState(state, timeout);
	}

	//----------------------------------------------------------------------------

	/**
	 * 开始一个新的作业，也就是创建一个新的画布，单位为mm
	 *
	 * @param printPageWidth  打印页面的宽度
	 * @param printPageHeight 打印页面的高度
	 */
	@JavascriptInterface
	public boolean startJob(double printPageWidth, double printPageHeight, int imageRotation) {
		mBitmap.setItemOrientation(0);
		mBitmap.setItemHorizontalAlignment(ItemAlignment.LEFT);
		mBitmap.setItemVerticalAlignment(ItemAlignment.TOP);
		mBitmap.setItemPenAlignment(PenAlignment.CENTER);
		return mBitmap.startJob(MM_2_01MM(printPageWidth), MM_2_01MM(printPageHeight), 0, imageRotation, 1, null) == 0;
	}

	/**
	 * 放弃当前作业
	 */
	@JavascriptInterface
	public void abortJob() {
		mBitmap.abortJob();
	}

	/**
	 * 提交当前作业给打印机
	 */
	@JavascriptInterface
	public boolean commitJob() {
		return commitJobWithParam(null);
	}

	/**
	 * 提交当前作业给打印机
	 * 附带参数，可以是空
	 */
	public boolean commitJobWithParam(Bundle options) {
		mBitmap.endJob();
		return mPrinter.print(mBitmap, options);
	}

	/**
	 * 开始一个新页面
	 */
	@JavascriptInterface
	public boolean startPage() {
		return mBitmap.startPage() == 0;
	}

	/**
	 * 提交当前页面
	 */
	@JavascriptInterface
	public void endPage() {
		mBitmap.endPage();
	}

	@JavascriptInterface
	public void endJob() {
		mBitmap.endJob();
	}

	/**
	 *
	 * 获取当前作业的所有页面图像
	 */
	public List<Bitmap> getJobPages() {
		return mBitmap.getPages();
	}

	//----------------------------------------------------------------------------

	/**
	 * 设置绘制参数
	 */
	@JavascriptInterface
	public void setDrawParam(String param, Object value) {
		mBitmap.setDrawParam(param, value);
	}

	@JavascriptInterface
	public int getItemOrientation() {
		return mBitmap.getItemOrientation();
	}

	@JavascriptInterface
	public void setItemOrientation(int orientation) {
		mBitmap.setItemOrientation(orientation);
	}

	/**
	 * 打印图像时 左对齐 或 在中间
	 */
	@JavascriptInterface
	public int getItemHorizontalAlignment() {
		return mBitmap.getItemHorizontalAlignment();
	}

	/**
	 * 打印图像时 左对齐 或 在中间
	 */
	@JavascriptInterface
	public void setItemHorizontalAlignment(int alignment) {
		mBitmap.setItemHorizontalAlignment(alignment);
	}

	/**
	 * 打印图像时 上对齐，或居中
	 */
	@JavascriptInterface
	public int getItemVerticalAlignment() {
		return mBitmap.getItemVerticalAlignment();
	}

	/**
	 * 打印图像时 上对齐，或居中
	 */
	@JavascriptInterface
	public void setItemVerticalAlignment(int alignment) {
		mBitmap.setItemVerticalAlignment(alignment);
	}

	@JavascriptInterface
	public int getItemPenAlignment() {
		return mBitmap.getItemPenAlignment();
	}

	/**
	 * 画笔绘画时的位置
	 */
	@JavascriptInterface
	public void setItemPenAlignment(int method) {
		mBitmap.setItemPenAlignment(method);
	}

	/**
	 * 添加背景色
	 */
	@JavascriptInterface
	public void setBackground(int color) {
		mBitmap.setBackground(color);
	}

	//----------------------------------------------------------------------------

	/**
	 * 绘制文本，参数为：
	 *
	 * @param text                字符串
	 * @param left                左侧位置
	 * @param top                 顶侧位置
	 * @param width               宽度
	 * @param height              高度
	 * @param fontPointSize       字号大小
	 * @return 成功或失败
	 */
	@JavascriptInterface
	public boolean drawText(String text, double left, double top, double width, double height, double fontPointSize) {
		return drawTextRegular(text, left, top, width, height, fontPointSize, FontStyle.REGULAR, 0);
	}

	/**
	 * @see #drawText(String, double, double, double, double, double)
	 */
	public boolean drawText(String text, double left, double top, double width, double height, double fontPointSize, int fontStyle) {
		return drawTextRegular(text, left, top, width, height, fontPointSize, fontStyle, 0);
	}

	/**
	 * @see #drawText(String, double, double, double, double, double)
	 */
	public boolean drawTextRegular(String text, double left, double top, double width, double height, double fontPointSize, int fontStyle) {
		return drawTextRegular(text, left, top, width, height, fontPointSize, fontStyle, 0);
	}

	/**
	 * @see #drawText(String, double, double, double, double, double)
	 */
	@JavascriptInterface
	public boolean drawTextRegular(String text, double left, double top, double width, double height, double fontPointSize, int fontStyle, float indent) {
		return mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontPointSize), fontStyle, indent) == 0;
	}

	/**
	 * 绘制段落文本，参数为：
	 *
	 * @param html 富文本内容
	 * @see #drawText(String, double, double, double, double, double)
	 */
	@JavascriptInterface
	public boolean drawRichText(String html, double left, double top, double width, double height, double fontPointSize, int fontStyle) {
		return mBitmap.drawRichText(html, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontPointSize), fontStyle) == 0;
	}

	/**
	 * 绘制文本，首行缩进，参数为：
	 *
	 * @param text                文本内容
	 * @param left                左侧位置
	 * @param top                 顶侧位置
	 * @param width               绘制宽度
	 * @param height              绘制高度
	 * @param fontPointSize       字号大小
	 * @param fontStyle           字体类型
	 * @param indent              缩进距离
	 */
	@JavascriptInterface
	public boolean drawTextWithIndent(String text, double left, double top, double width, double height, double fontPointSize, int fontStyle, float indent) {
		return mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontPointSize), fontStyle, indent, true, true) == 0;
	}

	@JavascriptInterface
	public boolean drawTextWithScale(String text, double left, double top, double width, double height, double fontPointSize, int fontStyle, float indent, boolean fixFontSize) {
		return mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontPointSize), fontStyle, indent, fixFontSize, false) == 0;
	}

	/**
	 * 测试字体尺寸
	 *
	 * @see #drawText(String, double, double, double, double, double)
	 */
	@JavascriptInterface
	public double measureFontHeight(String text, double left, double top, double width, double height, double fontPointSize, float indent) {
		return mBitmap.measureFontHeight(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontPointSize), indent) / 100.0;
	}

	/**
	 * 绘制 1D 条码
	 *
	 * @param text         　条码内容
	 * @param barcodeType  　条码类型
	 * @param left　       取景框的左
	 * @param top　        取景框的上
	 * @param width　      取景框的宽度
	 * @param height　     取景框的高度
	 * @param barcodeHeight　1D条码的高度
	 */
	@JavascriptInterface
	public boolean draw1DBarcode(String text, int barcodeType, double left, double top, double width, double height, double barcodeHeight) {
		return mBitmap.draw1DBarcode(text, barcodeType, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(barcodeHeight)) == 0;
	}

	/**
	 * 绘制二维码
	 *
	 * @param text   二维码内容
	 * @param left   取景框的左侧
	 * @param top    取景框的上侧
	 * @param width  取景框的宽度
	 */
	@JavascriptInterface
	public boolean draw2DQRCode(String text, double left, double top, double width) {
		return mBitmap.draw2DQRCode(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(width)) == 0;
	}

	/**
	 * 绘制 DataMatrix 码
	 *
	 * @param text   码内容
	 * @param left   取景框的左侧
	 * @param top    取景框的上侧
	 * @param width  取景框的宽度
	 */
	public boolean draw2DDataMatrix(String text, double left, double top, double width) {
		return mBitmap.draw2DDataMatrix(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(width)) == 0;
	}

	/**
	 * 绘制空心矩形
	 *
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 * @param width  绘画区域宽度
	 * @param height 绘画区域高度
	 * @param thick  线条粗细
	 */
	@JavascriptInterface
	public boolean drawRectangle(double left, double top, double width, double height, double thick) {
		return mBitmap.drawRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(thick)) == 0;
	}

	/**
	 * 绘制实心矩形
	 *
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 * @param width  绘画区域宽度
	 * @param height 绘画区域高度
	 */
	@JavascriptInterface
	public boolean fillRectangle(double left, double top, double width, double height) {
		return mBitmap.drawFillRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height)) == 0;
	}

	/**
	 * 绘制空心圆角矩形
	 *
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 * @param width  绘画区域宽度
	 * @param height 绘画区域高度
	 */
	@JavascriptInterface
	public boolean drawRoundRectangle(double left, double top, double width, double height, double round, double thick, double isFill) {
		return mBitmap.drawRoundRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(round), MM_2_01MM(thick), MM_2_01MM(isFill)) == 0;
	}

	/**
	 * 绘制实心圆角矩形
	 *
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 * @param width  绘画区域宽度
	 * @param height 绘画区域高度
	 */
	@JavascriptInterface
	public boolean fillRoundRectangle(double left, double top, double width, double height, double round, double thick) {
		return mBitmap.drawFillRoundRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(round), MM_2_01MM(thick)) == 0;
	}

	/**
	 * 绘制椭圆
	 *
	 * @param left       左侧位置
	 * @param top        顶侧位置
	 * @param width      绘画区域宽度
	 * @param height     绘画区域高度
	 * @param thick      线条厚度
	 */
	@JavascriptInterface
	public boolean drawEllipse(double left, double top, double width, double height, double thick) {
		return mBitmap.drawEllipse(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(thick)) == 0;
	}

	/**
	 * 绘制实心椭圆
	 *
	 * @param left       左侧位置
	 * @param top        顶侧位置
	 * @param width      绘画区域宽度
	 * @param height     绘画区域高度
	 */
	@JavascriptInterface
	public boolean fillEllipse(double left, double top, double width, double height) {
		return mBitmap.drawFillEllipse(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height)) == 0;
	}

	/**
	 * 绘制空心圆形
	 *
	 * @param centerX    圆心X坐标
	 * @param centerY    圆心Y坐标
	 * @param radius     圆半径
	 * @param thick      线条厚度
	 */
	@JavascriptInterface
	public boolean drawCircle(double centerX, double centerY, double radius, double thick) {
		return mBitmap.drawEllipse(MM_2_01MM(centerX - radius), MM_2_01MM(centerY - radius), MM_2_01MM(radius * 2), MM_2_01MM(thick)) == 0;
	}

	/**
	 * 绘制实心圆形
	 *
	 * @param centerX    圆心X坐标
	 * @param centerY    圆心Y坐标
	 * @param radius     圆半径
	 */
	@JavascriptInterface
	public boolean fillCircle(double centerX, double centerY, double radius) {
		return mBitmap.drawFillEllipse(MM_2_01MM(centerX - radius), MM_2_01MM(centerY - radius), MM_2_01MM(radius * 2)) == 0;
	}

	/**
	 * 绘制线
	 *
	 * @param left         左侧位置
	 * @param top          顶侧位置
	 * @param width        水平长度
	 * @param height       垂直长度
	 * @param thick        线条厚度
	 */
	@JavascriptInterface
	public boolean drawLine(double left, double top, double width, double height, double thick) {
		return mBitmap.drawLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(thick)) == 0;
	}

	/**
	 * 绘制虚线
	 *
	 * @param left       取景框的左
	 * @param top        取景框的上
	 * @param width      取景框的宽度
	 * @param height     取景框的高度
	 * @param thick      线条厚度
	 * @param dashParams  虚线参数
	 */
	@JavascriptInterface
	public boolean drawDashLine(double left, double top, double width, double height, double thick, double[] dashParams, int dashPhase) {
		if (dashParams == null) {
			return false;
		}

		int[] params = new int[dashParams.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = MM_2_01MM(dashParams[i]);
		}

		return mBitmap.drawDashLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(thick), params, dashPhase) == 0;
	}

	/**
	 * 绘制虚线
	 *
	 * @param left                左侧位置
	 * @param top                 顶侧位置
	 * @param width               水平长度
	 * @param height              垂直长度
	 * @param thick               线条厚度
	 */
	@JavascriptInterface
	public boolean drawDashLine2(double left, double top, double width, double height, double thick, double dashParams1, double dashParams2) {
		return mBitmap.drawDashLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(thick), MM_2_01MM(dashParams1), MM_2_01MM(dashParams2)) == 0;
	}

	/**
	 * 绘制虚线
	 *
	 * @param left                左侧位置
	 * @param top                 顶侧位置
	 * @param width               水平长度
	 * @param height              垂直长度
	 * @param thick               线条厚度
	 */
	@JavascriptInterface
	public boolean drawDashLine4(double left, double top, double width, double height, double thick, double dashParams1, double dashParams2, double dashParams3, double dashParams4) {
		return mBitmap.drawDashLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(thick), MM_2_01MM(dashParams1), MM_2_01MM(dashParams2), MM_2_01MM(dashParams3), MM_2_01MM(dashParams4)) == 0;
	}

	/**
	 * 绘制图像
	 *
	 * @param filePathName 图像的文件名或路径
	 * @param left         左侧位置
	 * @param top          顶侧位置
	 * @param width        绘画区域宽度
	 * @param height       绘画区域高度
	 */
	@JavascriptInterface
	public boolean drawImage(String filePathName, double left, double top, double width, double height) {
		return mBitmap.drawImage(filePathName, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height)) == 0;
	}

	/**
	 * 绘制图像，按实际尺寸
	 *
	 * @param filePathName 图像的文件名或路径
	 * @param left         左侧位置
	 * @param top          顶侧位置
	 */
	@JavascriptInterface
	public boolean drawImageWithActualSize(String filePathName, double left, double top) {
		return mBitmap.drawImage(filePathName, MM_2_01MM(left), MM_2_01MM(top)) == 0;
	}

	/**
	 * @see #drawImage(String, double, double, double, double)
	 */
	@JavascriptInterface
	public boolean drawImageWithThreshold(String filePathName, double left, double top, double width, double height, int threshold) {
		return mBitmap.drawImage(filePathName, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold) == 0;
	}

	/**
	 * 绘制图像，Bitmap
	 *
	 * @param bitmap 图像内容，Android的图片对象
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 * @param width  绘画区域宽度
	 * @param height 绘画区域高度
	 */
	public boolean drawBitmap(Bitmap bitmap, double left, double top, double width, double height) {
		return mBitmap.drawBitmap(bitmap, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height)) == 0;
	}

	/**
	 * 绘制图像，Bitmap
	 *
	 * @param bitmap 图像内容，Android的图片对象
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 */
	public boolean drawBitmapWithActualSize(Bitmap bitmap, double left, double top) {
		return mBitmap.drawBitmap(bitmap, MM_2_01MM(left), MM_2_01MM(top)) == 0;
	}

	/**
	 * 绘制图像，Bitmap
	 *
	 * @param bitmap 图像内容，Android的图片对象
	 * @param left   左侧位置
	 * @param top    顶侧位置
	 * @param width  绘画区域宽度
	 * @param height 绘画区域高度
	 * @see #drawImage(String, double, double, double, double)
	 */
	public boolean drawBitmapWithThreshold(Bitmap bitmap, double left, double top, double width, double height, int threshold) {
		return mBitmap.drawBitmap(bitmap, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold) == 0;
	}

	/**
	 * 绘制图像，图像流，是一个二进制流
	 *
	 * @param fileData 图像的二进制流
	 * @param left     左侧位置
	 * @param top      顶侧位置
	 * @param width    绘画区域宽度
	 * @param height   绘画区域高度
	 */
	@JavascriptInterface
	public boolean drawBitmapStream(InputStream fileData, double left, double top, double width, double height) {
		return mBitmap.drawBitmap(fileData, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height)) == 0;
	}

	/**
	 * 绘制图像，图像流，是一个二进制流
	 *
	 * @param fileData 图像的二进制流
	 * @param left     左侧位置
	 * @param top      顶侧位置
	 */
	@JavascriptInterface
	public boolean drawBitmapStreamWithActualSize(InputStream fileData, double left, double top) {
		return mBitmap.drawBitmap(fileData, MM_2_01MM(left), MM_2_01MM(top)) == 0;
	}

	/**
	 * 绘制图像，图像流，是一个二进制流
	 *
	 * @param fileData 图像的二进制流
	 * @param left     左侧位置
	 * @param top      顶侧位置
	 * @param width    绘画区域宽度
	 * @param height   绘画区域高度
	 * @see #drawBitmapStream(InputStream, double, double, double, double)
	 */
	@JavascriptInterface
	public boolean drawBitmapStreamWithThreshold(InputStream fileData, double left, double top, double width, double height, int threshold) {
		return mBitmap.drawBitmap(fileData, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold) == 0;
	}

	//----------------------------------------------------------------------------

	private static int MM_2_01MM(double mm) {
		// 0.01 mm
		return (int) (mm * 100);
	}

	public interface FontStyle extends IAtBitmap.FontStyle {
	}

	/**
	 * 图像对象画笔靠左，居中，靠右
	 */
	public interface ItemAlignment extends IAtBitmap.ItemAlignment {
	}

	/**
	 * 画笔绘画对齐方式
	 */
	public interface PenAlignment extends IAtBitmap.PenAlignment {
	}

	public interface PrintParamName extends IDzPrinter.PrintParamName {
	}

	public interface PrintParamValue extends IDzPrinter.PrintParamValue {
	}


	public static class BarcodeType extends IAtBitmap.BarcodeType1D {
	}

	public interface Callback extends IDzPrinter.IDzPrinterCallback {
	}
}
