package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syrovia.ble.BluetoothUtil;
import com.syrovia.common.ByteUtils;
import com.syrovia.common.Codes.Coded;
import com.syrovia.common.DzApplication;
import com.syrovia.common.StringUtils;
import com.syrovia.data.CommandBuilder;
import com.syrovia.data.DataPackage;
import com.syrovia.usb.UsbDeviceMonitor;

import java.util.List;

/**
 * 打印机操作接口。
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public interface IDzPrinter {

	/**
	 * 打印机连接状态分类。
	 */
	public enum PrinterState {
		/**
		 * The group folds states together: 0 is disconnected, 1 is connecting, and 2 covers every
		 * connected state including printing and working. valuesOfOrdinal relies on declaration
		 * order, so reordering constants changes which state a stored ordinal maps to.
		 */
		Connecting(1), Connected(2), Connected2(2), Printing(2), Working(2), Disconnected(0);

		private final int mGroup;

		private PrinterState(int group) {
			mGroup = group;
		}

		/**
		 * 返回连接状态所属的分组。
		 */
		public final int group() {
			return mGroup;
		}

		/**
		 * 返回指定序号对应的打印机连接状态。 </br>
		 * 如果序号非法，则返回 null。
		 */
		public static PrinterState valuesOfOrdinal(int ordinal) {
			// Out-of-range ordinals, negative or too large, yield null instead of an
			// ArrayIndexOutOfBoundsException.
			if (ordinal < 0) {
				return null;
			}
			PrinterState values[] = values();
			if (values == null || ordinal >= values.length) {
				return null;
			}
			return values[ordinal];
		}
	}

	/**
	 * 打印机地址类型。
	 */
	public enum AddressType implements Coded {
		SPP(0x10), // 经典蓝牙
		BLE(0x14), // 低功耗蓝牙
		DUAL(0x1F), // 双模蓝牙
		WiFi(0xF0), // WiFi
		USB(0xF8); // USB

		private final int mValue;

		private AddressType(int value) {
			mValue = value;
		}

		@Override
		public final int value() {
			return mValue;
		}

		public static int value(AddressType addrType) {
			// A null type maps to 0, which no constant uses.
			return addrType == null ? 0 : addrType.value();
		}

		/**
		 * 返回指定值对应枚举值。 </br>
		 * 如果值非法，则默认返回 SPP。
		 */
		public static AddressType valueOf(byte value) {
			// The mask makes a signed byte unsigned first. Without it, (byte) 0xF8 would arrive as
			// -8 and land on SPP instead of USB.
			return valueOf(value & 0xFF);
		}

		/**
		 * 返回指定值对应枚举值。 </br>
		 * 如果值非法，则默认返回 SPP。
		 */
		public static AddressType valueOf(int value) {
			// Values 0xF0 to 0xF7 all map to WiFi and only 0xF8 maps to USB. Anything else,
			// including 0xF9 to 0xFF, falls through to the low-nibble test. For example, 0xFF
			// gives DUAL and 0xFC gives SPP.
			if (value >= 0xF0) {
				if (value < 0xF8) {
					return WiFi;
				}
				if (value == 0xF8) {
					return USB;
				}
			}
			// Only the low nibble decides the Bluetooth kind, so 0x14 and 0x24 both give BLE, and
			// 0x1F gives DUAL. A negative int such as -1 has low nibble 0xF and also gives DUAL.
			switch (value & 0xF) {
				case 0x4:
					return BLE;
				case 0xF:
					return DUAL;
				default:
					return SPP;
			}
		}

		/**
		 * 指定的地址是否以蓝牙方式连接。
		 */
		public static boolean isBluetooth(AddressType addrType) {
			return addrType == null ? false : (addrType == SPP || addrType == BLE || addrType == DUAL);
		}

		/**
		 * 指定的地址是否以 WiFi方式连接。
		 */
		public static boolean isWiFi(AddressType addrType) {
			return addrType == null ? false : addrType == WiFi;
		}

		/**
		 * 指定的地址是否以 USB方式连接。
		 */
		public static boolean isUSB(AddressType addrType) {
			return addrType == null ? false : addrType == USB;
		}
	}

	/**
	 * 打印机地址。
	 */
	public static class PrinterAddress implements Cloneable {
		/**
		 * This shared default address also supplies the display name for addresses built from a
		 * bare UsbDevice.
		 */
		public static PrinterAddress USB = new PrinterAddress("USB Label Printer", "/dev/usb", AddressType.USB);
		/**
		 * MAC地址。
		 */
		public final String macAddress;
		/**
		 * 打印机的地址类型。 <br/>
		 */
		public final AddressType addressType;
		/**
		 * 在 UI上显示的名称。
		 */
		public final String shownName;

		/**
		 * All three fields are copied from the source address, so a null source throws.
		 */
		public PrinterAddress(PrinterAddress address) {
			this(address.shownName, address.macAddress, address.addressType);
		}

		public PrinterAddress(String macAddress, AddressType addrType) {
			this(null, macAddress, addrType);
		}

		/**
		 * This keeps the name and type of the source and replaces only the MAC.
		 */
		public PrinterAddress(PrinterAddress address, String macAddress) {
			this(address.shownName, macAddress, address.addressType);
		}

		public PrinterAddress(String shownName, String macAddress, AddressType addrType) {
			this.macAddress = macAddress;
			this.addressType = addrType;
			this.shownName = shownName;
		}

		public PrinterAddress(UsbDevice device) {
			this.macAddress = UsbDeviceMonitor.getDeviceName(device);
			this.addressType = AddressType.USB;
			this.shownName = USB.shownName;
		}

		public PrinterAddress(UsbDevice device, String productName) {
			this.macAddress = UsbDeviceMonitor.getDeviceName(device);
			this.addressType = AddressType.USB;
			// An empty or null product name falls back to the name the device reports.
			this.shownName = TextUtils.isEmpty(productName) ? device.getProductName() : productName;
		}

		/**
		 * 指定的地址是否以蓝牙方式连接。
		 */
		public static boolean isBluetooth(PrinterAddress address) {
			return address == null ? false : AddressType.isBluetooth(address.addressType);
		}

		/**
		 * 指定的地址是否以 WiFi方式连接。
		 */
		public static boolean isWiFi(PrinterAddress address) {
			return address == null ? false : AddressType.isWiFi(address.addressType);
		}

		/**
		 * 指定的地址是否以 USB方式连接。
		 */
		public static boolean isUSB(PrinterAddress address) {
			return address == null ? false : AddressType.isUSB(address.addressType);
		}

		/**
		 * Only the MAC address decides validity; the name and type may be null.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(macAddress);
		}

		/**
		 * 转换为主键。
		 */
		public String key() {
			// The key is built from the display name, not the MAC. Two printers whose names differ
			// only in case share one key.
			return StringUtils.toUpperOrEmpty(this.shownName);
		}

		@Override
		public PrinterAddress clone() {
			try {
				// The copy shares the same field references; every field is final, so neither copy
				// can change them.
				return (PrinterAddress) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public String toString() {
			return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + "]";
		}

		public boolean equals(String macAddress) {
			// MAC comparison ignores case, and a null or empty argument never matches. Two
			// distinct addresses with empty MACs are therefore never equal.
			if (TextUtils.isEmpty(macAddress)) {
				return false;
			}
			return macAddress.equalsIgnoreCase(this.macAddress);
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			} else if (object == null) {
				return false;
			}
			try {
				if (object instanceof PrinterAddress) {
					PrinterAddress address = (PrinterAddress) object;
					// The types must be identical, with two nulls counting as the same, before the
					// MAC is compared.
					if (this.addressType != address.addressType) {
						return false;
					}
					return equals(address.macAddress);
				} else if (object instanceof String) {
					return equals((String) object);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 打印过程中的阶段和对应信息
	 */
	public enum PrintProgress {
		Connected, // 已经连接上打印机
		StartCopy, // 开始拷贝页面打印数据
		DataEnded, // 页面打印数据拷贝完毕
		Success, // 当前打印成功结束
		Failed // 当前打印失败
	}

	/**
	 * 打印或其它长操作过程中的阶段和对应信息。
	 */
	public enum GeneralProgress {
		Start, // 操作已经开始执行
		Success, // 当前操作成功结束
		Success2, // 当前操作成功结束
		Failed, // 当前操作失败
		Cancelled, // 当前操作被取消。
		Timeout, // 当前操作超时。
		Info, // 信息汇报。
	}

	/**
	 * 打印失败原因。
	 */
	// @formatter:off
	public enum PrintFailReason {
		OK, IsPrinting, IsRotating, VolTooLow, VolTooHigh, TphNotFound, TphTooHot, TphTooCold, TphOpened, LabelCanOpend, CoverOpened, No_Paper, No_Ribbon, Unmatched_Ribbon, Usedup_Ribbon, Usedup_Ribbon2, Cancelled, Disconnected, Timeout, Other
	}

	// @formatter:on

	/**
	 * 蓝牙连接过程中的阶段和对应信息
	 */
	public enum ProgressInfo {
		AdapterEnabling, // 蓝牙适配器正在启用中。
		AdapterEnabled, // 蓝牙适配器已经被启用。
		AdapterDisabled, // 蓝牙适配器已经被停用。
		DeviceBonding, // 正在配对蓝牙设备。
		DeviceBonded, // 蓝牙设备已经配对。
		DeviceUnbonded, // 蓝牙设备已经取消配对。
		DeviceLocateWrong, // 蓝牙设备定位错误
	}

	/**
	 * 在打印机连接状态改变、搜索到新设备、打印任务被处理等事件发生时回调的方法。 </br>
	 * 通过{@link IDzPrinter#init(Context, IDzPrinterCallback)} 方法传入。
	 */
	public interface IDzPrinterCallback {
		/**
		 * 通知搜索到一台新的打印机。
		 * 
		 * @param address
		 *            打印机的地址。
		 * @param arg
		 *            扩展参数。
		 */
		public void onPrinterDiscovery(PrinterAddress address, Object arg);

		/**
		 * 通知当前打印机连接状态已经改变。
		 * 
		 * @param address
		 *            设备地址。
		 * @param state
		 *            表示当前连接状态。
		 */
		public void onStateChange(PrinterAddress address, PrinterState state);

		/**
		 * 通知蓝牙连接过程中的进度信息。
		 * 
		 * @param info
		 *            进度信息。
		 * @param arg
		 *            扩展参数。
		 */
		public void onProgressInfo(ProgressInfo info, Object arg);

		/**
		 * 通报指定打印对象的进度状态。
		 * 
		 * @param address
		 *            表示当前打印目标设备地址。
		 * @param printData
		 *            打印实例。
		 * @param progress
		 *            表示当前打印进度。
		 * @param arg
		 *            对应当前打印进度的相关信息。
		 */
		public void onPrintProgress(PrinterAddress address, PrintData printData, PrintProgress progress, Object arg);
	}

	/**
	 * 在打印或其它长操作过程中用于反馈任务阶段和信息的回调接口。
	 */
	public interface IActionCallback {
		/**
		 * 通报当前操作的进度状态。
		 * 
		 * @param progress
		 *            当前操作的进度枚举值；
		 * @param arg
		 *            对应当前操作进度的相关信息。
		 */
		public void onProgress(GeneralProgress progress, Object arg);
	}

	public interface IActionWithResponseCallback extends IActionCallback {
		/**
		 * 返回打印机的应答。
		 * 
		 * @param response
		 *            打印机返回的应答信息。
		 */
		public void onResponse(byte[] response);
	}

	/**
	 * 打印参数。
	 */
	public abstract static interface PrintParamName {
		public static final String PAGE_KEY = "PAGE_KEY"; // 页面唯一代码
		/**
		 * Both names hold the same key string, so darkness and density read and write one Bundle
		 * entry.
		 */
		public static final String PRINT_DARKNESS = "PRINT_DENSITY"; // 打印浓度
		public static final String PRINT_DENSITY = "PRINT_DENSITY"; // 打印浓度
		public static final String PRINT_SPEED = "PRINT_SPEED"; // 打印速度
        public static final String PRINT_DIRECTION = "PRINT_DIRECTION"; // 打印方向
		public static final String PRINT_COPIES = "PRINT_COPIES"; // 打印份数
		public static final String GAP_TYPE = "GAP_TYPE"; // 定位点类型
		public static final String GAP_LENGTH_01MM = "GAP_LENGTH_01MM"; // 间隙或黑标单位为 1/100毫米
		public static final String GAP_LENGTH_PX = "GAP_LENGTH_PX"; // 间隙或黑标单位为 1像素
		/**
		 * The unit-less name is an alias for the 1/100 mm key, not a separate entry.
		 */
		public static final String GAP_LENGTH = GAP_LENGTH_01MM; // 间隙或黑标的长度
		public static final String PRINT_ALIGNMENT = "PRINT_ALIGNMENT"; // 打印对齐方式
		public static final String ANTI_COLOR = "ANTI_COLOR";
		public static final String HOR_FLIP = "HOR_FLIP"; // 水平翻转
		public static final String HORIZONTAL_OFFSET_01MM = "HORIZONTAL_OFFSET_01MM"; // 水平偏移量，单位为 1/100毫米
		public static final String HORIZONTAL_OFFSET_PX = "HORIZONTAL_OFFSET_PX"; // 水平偏移量，单位为 1像素
		public static final String VERTICAL_OFFSET_01MM = "VERTICAL_OFFSET_01MM"; // 垂直偏移量，单位为 1/100毫米
		public static final String VERTICAL_OFFSET_PX = "VERTICAL_OFFSET_PX"; // 垂直偏移量，单位为 1像素
		public static final String LEFT_MARGIN_01MM = "LEFT_MARGIN_01MM"; // 左边距单位为 1/100毫米
		public static final String LEFT_MARGIN_PX = "LEFT_MARGIN_PX"; // 左边距单位为 1像素
		public static final String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM"; // 右边距单位为 1/100毫米
		public static final String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX"; // 右边距单位为 1像素
		public static final String TOP_MARGIN_01MM = "TOP_MARGIN_01MM"; // 上边距单位为 1/100毫米
		public static final String TOP_MARGIN_PX = "TOP_MARGIN_PX"; // 上边距单位为 1像素
		public static final String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM"; // 下边距单位为 1/100毫米
		public static final String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX"; // 下边距单位为 1像素
		public static final String IMAGE_THRESHOLD = "IMAGE_THRESHOLD"; // 图像处理的灰度阈值
		public static final String PRINT_BLE = "PRINT_BLE"; // 是否使用低功耗蓝牙打印
		public static final String PRINT_CT = "PRINT_CT";
		public static final String PRINT_DPI = "PRINT_DPI"; // 指定打印的打印机的分辨率
	}

	/**
	 * 打印参数取值。
	 */
	public interface PrintParamValue {
		public static final int MIN_PRINT_DARKNESS = 0; // 打印浓度的最小值
		public static final int DEFAULT_PRINT_DARKNESS = 5; // 打印浓度的默认值
		public static final int MAX_PRINT_DARKNESS = 14; // 打印浓度的最大值
		public static final int MIN_PRINT_SPEED = 0; // 打印速度的最小值
		public static final int DEFAULT_PRINT_SPEED = 2; // 打印速度的默认值
		public static final int MAX_PRINT_SPEED = 4; // 打印速度的最大值
		public static final int GAP_NONE = 0; // 不使用定位点
		public static final int GAP_HOLE = 1; // 打孔纸
		public static final int GAP_GAP = 2; // 间隙纸
		public static final int GAP_BLACK = 3; // 黑标纸
		/**
		 * Right alignment is the zero value, while left and center are distinct single bits.
		 */
		public static final int PRINT_ALIGNMENT_LEFT = 0x0400;
		public static final int PRINT_ALIGNMENT_CENTER = 0x0200;
		public static final int PRINT_ALIGNMENT_RIGHT = 0x0000;
	}

	/**
	 * 对打印机的静态接口的封装。
	 */
	class Factory {
		/**
		 * 取得默认配置参数的打印机单例。
		 */
		public static IDzPrinter getInstance() {
			return DzPrinter.getInstance();
		}

		/**
		 * 按指定配置参数取得打印机实例。
		 */
		public static IDzPrinter getInstance(Bundle conf) {
			return DzPrinter.createInstance(conf);
		}

		/**
		 * 指定的设备是否是支持的打印机。
		 */
		public static boolean isPrinterSupported(BluetoothDevice device) {
			return BluetoothUtil.isPrinterSupported(device, null);
		}

		/**
		 * 指定的设备是否是支持的打印机。
		 */
		public static boolean isPrinterSupported(String shownName) {
			return BluetoothUtil.isPrinterSupported(shownName, null);
		}

		/**
		 * 指定的设备是否是支持的打印机。
		 */
		public static boolean isPrinterSupported(BluetoothDevice device, String tagname) {
			return BluetoothUtil.isPrinterSupported(device, tagname);
		}

		/**
		 * 指定的设备是否是支持的打印机。
		 */
		public static boolean isPrinterSupported(String shownName, String tagname) {
			return BluetoothUtil.isPrinterSupported(shownName, tagname);
		}

		/**
		 * 取得第一台可用的打印机。
		 */
		public static PrinterAddress getFirstPrinter() {
			return getFirstPrinter(null);
		}

		/**
		 * 取得第一台可用的打印机。
		 */
		public static PrinterAddress getFirstPrinter(String tagname) {
			// Searches with mode 0 first and falls back to mode 2, which is the same search
			// getAllPrinters uses. Each returned list is used without a null check.
			List<PrinterAddress> list = null;
			list = BluetoothUtil.findPrinters(tagname, 0);
			if (!list.isEmpty()) {
				return list.get(0);
			}
			list = BluetoothUtil.findPrinters(tagname, 2);
			if (!list.isEmpty()) {
				return list.get(0);
			}
			return null;
		}

		/**
		 * 取得所有可用的打印机列表。
		 */
		public static List<PrinterAddress> getAllPrinters() {
			return getAllPrinters(null);
		}

		/**
		 * 取得所有可用的打印机列表。
		 */
		public static List<PrinterAddress> getAllPrinters(String tagname) {
			return BluetoothUtil.findPrinters(tagname, 2);
		}

		/**
		 * 当前是否有 USB打印机连接着。
		 */
		public static boolean hasUsbPrinter() {
			return hasUsbPrinter(null);
		}

		/**
		 * 当前是否有 USB打印机连接着。
		 */
		public static boolean hasUsbPrinter(String tagname) {
			// Without USB host support no device lookup is attempted.
			if (!DzApplication.hasUsbHost()) {
				return false;
			}
			// A non-null device counts as present, and the product name filter may be null.
			UsbDevice device = DzPrinter.getUsbMonitor().findDeviceByProductName(tagname, true);
			if (device == null) {
				return false;
			}
			return true;
		}

		/**
		 * 取得已经连接上的 USB打印机的地址， 如果没有则返回 null。
		 */
		public static PrinterAddress getUsbPrinter() {
			return getUsbPrinter(null);
		}

		/**
		 * 取得已经连接上的 USB打印机的地址。 <br/>
		 * 如果没有则返回 null。
		 */
		public static PrinterAddress getUsbPrinter(String tagname) {
			if (!DzApplication.hasUsbHost()) {
				return null;
			}
			UsbDevice device = DzPrinter.getUsbMonitor().findDeviceByProductName(tagname, true);
			if (device == null) {
				return null;
			}
			return new PrinterAddress(device);
		}

		/**
		 * 是否启用应用程序退出时自动断开与打印机的连接。
		 */
		public static void enableAutoDisconnect(boolean enable) {
			DzPrinter.setAutoDisconnect(enable);
		}

		/**
		 * 返回自定义的打印页面代码。
		 */
		public static int generatePageKey() {
			// Keys come from the default instance, not from any instance created with a Bundle.
			return getInstance().generatePageKey();
		}

		/**
		 * 设置打印时的页间隔类型。
		 * 
		 * @param pgType
		 *            表示页间隔类型，取值参考 PrintParamValue.GAP_*。
		 */
		public static boolean setPrintPageGapType(int pgType) {
			// Only the low 8 bits of the type are sent; the expected values are the
			// PrintParamValue GAP_* constants.
			byte[] cmdDatas = new CommandBuilder((byte) DataPackage.CMD_GAP_TYPE, (byte) pgType).build();
			return getInstance().command(cmdDatas);
		}

		/**
		 * 设置打印时页与页之间的间隔长度。
		 * 
		 * @param pgGap01MM
		 *            表示页与页之间的间隔长度；
		 */
		public static boolean setPrintPageGapLength(int pgGap01MM) {
			byte[] cmdDatas;
			// Lengths up to 0x3FFF go out as a 16-bit value. Larger lengths are clamped and packed
			// into three big-endian bytes whose top two bits are both set. For example, 0x12345 is
			// sent as 0xC1, 0x23, 0x45. Negative lengths take the 16-bit branch.
			if (pgGap01MM > 0x3FFF) {
				pgGap01MM = Math.min(pgGap01MM, 0x3FFFFF); // 限制到 22位内
				byte[] datas = {
						(byte) ((0X03 << 6) | (pgGap01MM >>> 16)), (byte) (pgGap01MM >>> 8), (byte) pgGap01MM
				};
				cmdDatas = new CommandBuilder((byte) DataPackage.CMD_GAP_LENGTH, datas).build();
			} else {
				// Only the low 16 bits of the int survive the short cast. This branch is reached
				// only for values up to 0x3FFF or below zero.
				cmdDatas = new CommandBuilder((byte) DataPackage.CMD_GAP_LENGTH, (short) pgGap01MM, true).build();
			}
			return getInstance().command(cmdDatas);
		}

		/**
		 * 设置打印浓度。
		 */
		public static boolean setPrintDarkness(int level) {
			// Only the low 8 bits are sent. The 0 to 14 range in PrintParamValue is not applied
			// here.
			byte[] cmdDatas = new CommandBuilder((byte) DataPackage.CMD_DARKNESS, (byte) level).build();
			return getInstance().command(cmdDatas);
		}

		/**
		 * 设置打印速度。
		 */
		public static boolean setPrintSpeed(int level) {
			// Only the low 8 bits are sent. The 0 to 4 range in PrintParamValue is not applied
			// here.
			byte[] cmdDatas = new CommandBuilder((byte) DataPackage.CMD_SPEED, (byte) level).build();
			return getInstance().command(cmdDatas);
		}

	}

	/**
	 * 打印任务数据，承载打印对象和打印参数。
	 */
	public static class PrintData {
		public final Object printObj;
		public final Bundle printParam;
		public final int printCopy;
		public final int pageKey;

		/**
		 * Copies and page key default to 0.
		 */
		public PrintData(Object printObj, Bundle printParam) {
			this.printObj = printObj;
			this.printParam = printParam;
			this.printCopy = 0;
			this.pageKey = 0;
		}

		public PrintData(Object printObj, Bundle printParam, int printCopy, int pageKey) {
			this.printObj = printObj;
			this.printParam = printParam;
			this.printCopy = printCopy;
			this.pageKey = pageKey;
		}

		/**
		 * The new instance shares the same print object and parameter Bundle, so changes to either
		 * are seen by both.
		 */
		public PrintData cloneWith(int printCopy, int pageKey) {
			return new PrintData(this.printObj, this.printParam, printCopy, pageKey);
		}

		@Override
		public String toString() {
			return "PrintData [printObj=" + printObj + ", printCopy=" + printCopy + ", pageKey=" + pageKey + "]";
		}
	}

	/**
	 * 打印机信息。
	 */
	public static class PrinterInfo implements Cloneable {
		public final int deviceType; // 设备类型
		public final String deviceName; // 设备名称
		public final String deviceVersion; // 设备版本
		public final String softwareVersion; // 软件版本
		public final String deviceAddress; // 设备地址
		public final int deviceAddrType; // 设备地址类型
		public final int deviceDPI; // 设备打印分辨率
		public final int deviceWidth; // 设备打印宽度
		public final String manufacturer; // 制造商
		public final String seriesName; // 系列属性信息
		public final String devIntName; // 对接属性信息
		public final int peripheralFlags; // 外围设备属性
		public final int hardwareFlags; // 硬件特征属性
		public final int softwareFlags; // 软件功能属性
		public final String mcuId;

		protected PrinterInfo(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType, int deviceDPI,
				int deviceWidth, String manufacturer, String seriesName, String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags, String mcuId) {
			this.deviceType = deviceType;
			this.deviceName = deviceName;
			this.deviceVersion = deviceVersion;
			this.softwareVersion = softwareVersion;
			this.deviceAddress = deviceAddress;
			this.deviceAddrType = deviceAddrType;
			this.deviceDPI = deviceDPI;
			this.deviceWidth = deviceWidth;
			this.manufacturer = manufacturer;
			this.seriesName = seriesName;
			this.devIntName = devIntName;
			this.peripheralFlags = peripheralFlags;
			this.hardwareFlags = hardwareFlags;
			this.softwareFlags = softwareFlags;
			this.mcuId = mcuId;
		}

		public AddressType getAddressType() {
			return AddressType.valueOf(this.deviceAddrType);
		}

		public PrinterAddress getPrinterAddress() {
			// The device name becomes the display name. The address type goes through
			// AddressType.valueOf, so an unknown value becomes SPP.
			return new PrinterAddress(this.deviceName, this.deviceAddress, AddressType.valueOf(this.deviceAddrType));
		}

		/**
		 * 通过接收到的 NFC信息创建一个对象。
		 */
		public static PrinterInfo valueOf(Intent intent) {
			// Only the first record of the first NDEF message is read. Any failed check returns
			// null rather than throwing.
			if (intent == null) {
				return null;
			}
			Parcelable[] parcelables;
			if ((parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) == null || parcelables.length <= 0 || parcelables[0] == null) {
				return null;
			}
			NdefMessage message = (NdefMessage) parcelables[0];
			NdefRecord[] records = message.getRecords();
			byte[] bytes = records[0].getPayload();
			// 数据以 0xAA 开头、0xBB 结尾
			if (bytes == null || bytes.length < 9 || bytes[0] != (byte) 0xAA || bytes[bytes.length - 1] != (byte) 0xBB) {
				return null;
			}
			// Byte 1 counts every byte except the start marker, the length byte itself and the end
			// marker. For example, a 30-byte payload must carry 27 here.
			if ((bytes[1] & 0xFF) != bytes.length - 3) {
				// 数据有错误
				return null;
			}
			if (bytes.length <= 25) {
				return null;
			}
			// The device name is a C string read from offset 24, stopping before the trailing
			// 0xBB.
			String deviceName = StringUtils.readCString(bytes, 24, bytes.length - 1);
			// The MAC address is stored least significant octet first, so byte 7 becomes the first
			// pair and byte 2 the last. Byte 10 is the device type, bytes 11 and 12 the DPI, bytes
			// 13 and 14 the width, and byte 15 the address type. All other fields stay null or 0.
			return new PrinterInfo(bytes[10] & 0xFF, deviceName, null, null, String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytes[7] & 0xFF, bytes[6] & 0xFF, bytes[5] & 0xFF,
					bytes[4] & 0xFF, bytes[3] & 0xFF, bytes[2] & 0xFF), bytes[15] & 0xFF, ByteUtils.toInt(bytes[11], bytes[12]), ByteUtils.toInt(bytes[13], bytes[14]), null,
					null, null, 0, 0, 0, null);
		}

		@Override
		public String toString() {
			return "PrinterNfcInfo [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion=" + deviceVersion + ", softwareVersion=" + softwareVersion
					+ ", deviceAddress=" + deviceAddress + ", deviceAddrType=" + deviceAddrType + ", deviceDPI=" + deviceDPI + ", deviceWidth=" + deviceWidth
					+ ", manufacturer=" + manufacturer + ", seriesName=" + seriesName + ", devIntName=" + devIntName + ", peripheralFlags=" + peripheralFlags
					+ ", hardwareFlags=" + hardwareFlags + ", softwareFlags=" + softwareFlags + "]";
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			} else if (object == null) {
				return false;
			}
			try {
				// A non-PrinterInfo argument throws ClassCastException here, which is caught and
				// reported as false. mcuId takes no part in the comparison.
				PrinterInfo info = (PrinterInfo) object;
				if (this.deviceAddrType != info.deviceAddrType) {
					return false;
				}
				if (!StringUtils.isEqual(this.deviceName, info.deviceName)) {
					return false;
				}
				if (!StringUtils.isEqual(this.deviceVersion, info.deviceVersion)) {
					return false;
				}
				if (!StringUtils.isEqual(this.softwareVersion, info.softwareVersion)) {
					return false;
				}
				if (!StringUtils.isEqual(this.deviceAddress, info.deviceAddress)) {
					return false;
				}
				if (this.deviceDPI != info.deviceDPI) {
					return false;
				}
				if (this.deviceType != info.deviceType) {
					return false;
				}
				if (this.deviceWidth != info.deviceWidth) {
					return false;
				}
				if (!StringUtils.isEqual(this.manufacturer, info.manufacturer)) {
					return false;
				}
				if (!StringUtils.isEqual(this.seriesName, info.seriesName)) {
					return false;
				}
				if (!StringUtils.isEqual(this.devIntName, info.devIntName)) {
					return false;
				}
				if (this.peripheralFlags != info.peripheralFlags) {
					return false;
				}
				if (this.hardwareFlags != info.hardwareFlags) {
					return false;
				}
				if (this.softwareFlags != info.softwareFlags) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public PrinterInfo clone() {
			try {
				return (PrinterInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 用于获取打印机信息。
	 */
	public PrinterInfo getPrinterInfo();

	/**
	 * 用于获取打印机连接状态。
	 * 
	 * @return 返回打印机连接状态，参见：PrinterState。
	 */
	public PrinterState getPrinterState();

	/**
	 * 返回找到的所有打印机地址列表。
	 */
	public List<PrinterAddress> getDiscoveriedPrinterAddresses();

	/**
	 * 等待到指定的连接状态。
	 * 
	 * @param expectedState
	 *            期望的连接状态；
	 * @param waitTimeout
	 *            等待时间；
	 */
	public boolean waitPrinterState(PrinterState expectedState, long waitTimeout);

	/**
	 * 初始化打印机。
	 * 
	 * @param context
	 *            应用程序的上下文对象。
	 * @param printerCallback
	 *            在打印机连接状态变化，或有新设备查找到时回调该方法。
	 * @return 如果初始化成功则返回 true，否则返回 false。
	 */
	public boolean init(Context context, IDzPrinterCallback printerCallback);

	/**
	 * 关闭打印机的初始化状态。
	 */
	public void quit();

	/**
	 * 搜索周围所有可用的打印机。
	 * 
	 * @return 如果搜索已经启动成功，则返回 true；否则返回 false。
	 */
	public boolean discovery();

	/**
	 * 搜索周围指定地址类型的可用打印机。
	 * 
	 * @param addrType
	 *            为指定的地址类型；
	 * @return 如果搜索已经启动成功，则返回 true；否则返回 false。
	 * 
	 * @see #discovery()
	 */
	public boolean discovery(AddressType addrType);

	/**
	 * 搜索周围所有可用的打印机。 <br/>
	 *
	 * @param printerCallback
	 *            指定的回调接口。
	 * @return 如果搜索已经启动成功，则返回 true；否则返回 false。
	 * 
	 * @see #discovery()
	 */
	public boolean discovery(IActionCallback printerCallback);

	/**
	 * 搜索周围指定地址类型的可用打印机。
	 *
	 * @param addrType
	 *            为指定的地址类型； <br/>
	 * @param printerCallback
	 *            指定的回调接口。
	 * @return 如果搜索已经启动成功，则返回 true；否则返回 false。
	 * 
	 * @see #discovery(AddressType)
	 * @see #discovery()
	 */
	public boolean discovery(AddressType addrType, IActionCallback printerCallback);

	/**
	 * 连接指定地址的打印机。
	 * 
	 * @param address
	 *            为指定的打印机地址；
	 * @return 如果打印机连接启动成功，则返回 true；否则返回 false。
	 * 
	 * @see IDzPrinterCallback
	 * @see #connect(String)
	 */
	public boolean connect(PrinterAddress address);

	/**
	 * 连接指定地址的打印机。
	 * 
	 * @param address
	 *            为指定的打印机地址；
	 * @param printerCallback
	 *            指定的回调接口。
	 * @return 如果打印机连接启动成功，则返回 true；否则返回 false。
	 * 
	 * @see #connect(String)
	 * @see #connect(PrinterAddress)
	 */
	public boolean connect(PrinterAddress address, IActionCallback printerCallback);

	/**
	 * 连接指定的蓝牙打印机。
	 * 
	 * @param device
	 *            为指定的蓝牙设备对象；
	 * @return 如果打印机连接启动成功，则返回 true；否则返回 false。
	 * 
	 * @see IDzPrinterCallback
	 * @see #connect(String)
	 * @see #connect(PrinterAddress)
	 */
	public boolean connect(BluetoothDevice device);

	/**
	 * 连接指定的蓝牙打印机。
	 * 
	 * @param device
	 *            为指定的蓝牙设备对象；
	 * @param printerCallback
	 *            指定的回调接口。
	 * @return 如果打印机连接启动成功，则返回 true；否则返回 false。
	 * 
	 * @see #connect(String)
	 * @see #connect(PrinterAddress)
	 */
	public boolean connect(BluetoothDevice device, IActionCallback printerCallback);

	/**
	 * 连接指定地址的打印机。
	 * 
	 * @param macAddress
	 *            为指定的打印机地址。
	 * @return 如果打印机连接启动成功，则返回 true；否则返回 false。
	 * 
	 * @see IDzPrinterCallback
	 * @see #connect(PrinterAddress)
	 */
	public boolean connect(String macAddress);

	/**
	 * 连接指定地址的打印机。
	 * 
	 * @param macAddress
	 *            为指定的打印机地址；
	 * @param callback
	 *            为监听回调。
	 * @return 如果打印机连接启动成功，则返回 true；否则返回 false。
	 * 
	 * @see IDzPrinterCallback
	 * @see #connect(PrinterAddress)
	 */
	public boolean connect(String macAddress, IActionCallback callback);

	/**
	 * 连接指定地址的打印机。同步接口。
	 * 
	 * @param address
	 *            为指定的打印机地址；
	 * @return 如果打印机连接成功，则返回 true；否则返回 false。
	 * 
	 * @see IDzPrinterCallback
	 * @see #connect(PrinterAddress)
	 */
	public boolean connectSync(PrinterAddress address);

	/**
	 * 连接指定地址的打印机。同步接口。
	 * 
	 * @param address
	 *            为指定的打印机地址；
	 * @return 如果打印机连接成功，则返回 true；否则返回 false。
	 * 
	 * @see IDzPrinterCallback
	 * @see #connectSync(PrinterAddress)
	 */
	public boolean connectSync(String address);

	/**
	 * 关闭打印机连接。
	 */
	public void disconnect();

	/**
	 * 重新连接上次连接的打印机。
	 *
	 * @return 如果正确连接则返回 true，否则返回 false
	 *
	 * @see #reconnect(IActionCallback)
	 */
	public boolean reconnect();

	/**
	 * 重新连接上次连接的打印机。
	 *
	 * @return 如果启动重新连接过程则返回 true，否则返回 false
	 *
	 * @see #reconnect()
	 */
	public boolean reconnect(IActionCallback callback);

	/**
	 * 重新连接上次连接的打印机。同步接口。
	 *
	 * @return 如果正确连接则返回 true，否则返回 false
	 *
	 * @see #reconnect()
	 */
	public boolean reconnectSync();

	/**
	 * 取消所有未处理的打印任务，并停止打印。
	 */
	public void cancel();

	/**
	 * 取消指定的未处理的打印任务，并停止打印。
	 */
	public void cancel(int pageKey);

	/**
	 * 生成自定义打印标签页面代码。
	 */
	public int generatePageKey();

	/**
	 * 打印指定的图片。
	 * 
	 * @param bitmap
	 *            指定的打印图片；
	 * @param printParam
	 *            打印参数；
	 * 
	 * @return 如果成功添加到打印任务队列则返回 true，否则返回 false。
	 */
	public boolean print(Bitmap bitmap, Bundle printParam);

	/**
	 * 打印指定的图片。
	 * 
	 * @param bitmap
	 *            指定的打印图片；
	 * @param printParam
	 *            打印参数；
	 * @param printerCallback
	 *            指定的回调接口。
	 * 
	 * @return 如果成功添加到打印任务队列则返回 true，否则返回 false。
	 */
	public boolean print(Bitmap bitmap, Bundle printParam, IActionCallback printerCallback);

	/**
	 * 打印指定的文档。
	 * 
	 * @param doc
	 *            指定的打印文档；
	 * @param printParam
	 *            打印参数；
	 * 
	 * @return 如果成功添加到打印任务队列则返回 true，否则返回 false。
	 */
	public boolean print(PrintDocument doc, Bundle printParam);

	/**
	 * 打印指定的文档。
	 * 
	 * @param doc
	 *            指定的打印文档；
	 * @param printParam
	 *            打印参数；
	 * @param printerCallback
	 *            指定的回调接口。
	 * 
	 * @return 如果成功添加到打印任务队列则返回 true，否则返回 false。
	 */
	public boolean print(PrintDocument doc, Bundle printParam, IActionCallback printerCallback);

	/**
	 * 打印指定的标签页面。
	 * 
	 * @param label
	 *            为指定的打印标签模板页；
	 * @param printParam
	 *            打印参数；
	 * 
	 * @return 如果成功添加到打印任务队列则返回 true，否则返回 false。
	 */
	public boolean print(PrintTemplate label, Bundle printParam);

	/**
	 * 打印指定的标签页面
	 * 
	 * @param label
	 *            为指定的打印标签模板页；
	 * @param printParam
	 *            打印参数；
	 * @param printerCallback
	 *            指定的回调接口。
	 * 
	 * @return 如果成功添加到打印任务队列则返回 true，否则返回 false。
	 */
	public boolean print(PrintTemplate label, Bundle printParam, IActionCallback printerCallback);

	/**
	 * 向打印机发送指令数据。
	 * 
	 * @param cmdDatas
	 *            为指定的打印机指令数据；
	 * 
	 * @return 如果发送命令成功则返回 true，否则返回 false。
	 * 
	 * @see #command(byte[], IActionCallback)
	 */
	public boolean command(byte[] cmdDatas);

	/**
	 * 向打印机发送指令数据。
	 * 
	 * @param cmdDatas
	 *            为指定的打印机指令数据；
	 * @param printerCallback
	 *            指定的回调接口。
	 * 
	 * @return 如果发送命令成功则返回 true，否则返回 false。
	 * 
	 * @see #command(byte[])
	 */
	public boolean command(byte[] cmdDatas, IActionCallback printerCallback);

	/**
	 * 向打印机发送固件升级指令。
	 * 
	 * @param firmwareFile
	 *            指定的固件升级文件；
	 * 
	 * @return 如果发送命令成功则返回 true，否则返回 false。
	 */
	public boolean upgrade(String firmwareFile);

	/**
	 * 向打印机发送固件升级指令。
	 * 
	 * @param firmwareFile
	 *            指定的固件升级文件；
	 * @param printerCallback
	 *            指定的回调接口。
	 * 
	 * @return 如果发送命令成功则返回 true，否则返回 false。
	 */
	public boolean upgrade(String firmwareFile, IActionCallback printerCallback);

}
