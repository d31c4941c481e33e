/*
 * Extends the base printer interface with reading, refreshing and setting printer parameters,
 * sending raw data-package groups, filtered device discovery, bonding and NFC intent handling. The
 * callback extension reports progress for bonding, parameter setting and data sending, and reports
 * a parameter change as an old and new PrinterParam pair. PrinterParam is a mutable record whose
 * array setters copy their input and turn null into an empty array. Its equals compares every
 * field, while clone is shallow. DiscoveriedPrinter adds a scan-time address type and an optional
 * RSSI to PrinterAddress, and it maps RSSI to bar counts with two separate threshold schemes.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.ble.BluetoothUtil;
import com.syrovia.common.FormatStyle;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ValueFormatter;
import com.syrovia.data.DataPackages;

import java.util.Arrays;

/**
 * 打印机功能适配器接口（第二版本扩展接口）
 *
 * 继承第一版本适配器接口。
 *
 * 新增功能：
 * 1. 打印参数设置接口 setPrinterParam(Bundle data)。
 * 2. 直接发送数据包的接口 sendDataPackage(DataPackages.Group data)。
 * 3. 打印参数获取接口 getPrinterParam() 和 getPrinterCapability()，刷新参数可调用 refreshPrinterParam()。
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public interface IDzPrinter2 extends IDzPrinter {

    /**
     * 打印机扩展回调接口（第二版本扩展回调接口）
     *
     * 继承第一版本回调接口。
     *
     * 与第一版本回调接口的区别：
     * 1. 添加了进度回调接口，用于回传任务的执行进度。
     * 2. 添加了打印机参数变更回调。
     */
    interface IDzPrinterCallback2 extends IDzPrinterCallback {

        /**
         * 打印机配对（绑定）的进度回调接口
         *
         * @param address  配对打印机的设备描述信息对象
         * @param progress 进度对象
         */
        void onBondProgress(PrinterAddress address, GeneralProgress progress);

        /**
         * 打印机参数设置的进度回调接口
         *
         * @param address  当前操作的打印机设备描述信息对象
         * @param progress 进度对象
         */
        void onSetParamProgress(PrinterAddress address, GeneralProgress progress);

        /**
         * 发送数据包的进度回调接口
         *
         * @param data     数据包组
         * @param progress 进度对象
         */
        void onSendDataProgress(DataPackages.Group data, GeneralProgress progress);

        /**
         * 打印机参数发生变化时回调此事件。
         *
         * @param address  当前操作的打印机设备描述信息对象
         * @param oldParam 旧的打印机参数信息
         * @param newParam 新的打印机参数信息
         */
        void onPrinterParamChanged(PrinterAddress address, PrinterParam oldParam, PrinterParam newParam);

    }

    /**
     * 打印机状态信息
     */
    class PrinterParam implements Cloneable {
        /**
         * 当前连接打印机的设备类型。
         */
        public int deviceType;

        /**
         * 当前连接打印机的设备名称。
         */
        public String deviceName;

        /**
         * 当前连接的打印机的硬件版本号。
         */
        public String deviceVersion;

        /**
         * 当前连接的打印机的软件版本号。
         */
        public String softwareVersion;

        /**
         * 当前连接的打印机的设备地址。
         */
        public String deviceAddress;

        /**
         * 当前连接的打印机的地址类型。
         *
         * 具体含义请参考 AddressType 的定义。
         */
        public int deviceAddrType;

        /**
         * 当前连接的打印机的打印精度（DPI）。
         */
        public int printerDPI;

        /**
         * 当前连接的打印机的宽度。
         */
        public int printerWidth;

        /**
         * 当前连接的打印机的纸张宽度。
         */
        public int paperWidth;

        /**
         * 当前连接的打印机的定位区域。
         */
        public int printerLocateArea;

        /**
         * 当前连接的打印机的打印浓度。
         */
        public int printDarkness;

        /**
         * 当前连接的打印机可设置的打印浓度的总级数。
         */
        public int darknessCount;

        /**
         * 当前连接的打印机建议设置的最小打印浓度。
         */
        public int darknessMinSuggested;

        /**
         * 当前连接的打印机的打印速度。
         */
        public int printSpeed;

        /**
         * 当前连接的打印机可设置的打印速度的总级数。
         */
        public int speedCount;

        /**
         * 当前连接的打印机的纸张的间隙类型。
         */
        public int gapType;

        /**
         * 当前连接的打印机的纸张的间隙长度。
         */
        public int gapLength;

        /**
         * 当前连接的打印机的当前电机模式值。
         */
        public int motorMode;

        /**
         * 当前连接的打印机的当前自动关机时间（分钟）。
         */
        public int autoPowerOffMins;

        /**
         * 当前连接的打印机的当前多语言设置。
         */
        public int language;

        /**
         * 当前连接的打印机支持的纸张间隙类型
         */
        public int[] supportedGapTypes;

        /**
         * 当前连接的打印机支持的电机模式类型
         */
        public int[] supportedMotorModes;

        /**
         * 当前连接的打印机支持的打印机多语言类型
         */
        public int[] supportedLanguages;

        /**
         * 当前连接的打印机的制造商的标识。
         */
        public String manufacturer;

        /**
         * 当前连接的打印机的系列名称。
         */
        public String seriesName;

        /**
         * 当前连接的打印机的设备的内部名称。
         */
        public String devIntName;

        /**
         * 当前连接的打印机的设备的外围设备标识。
         */
        public int peripheralFlags;

        /**
         * 当前连接的打印机的设备的硬件支持标识。
         */
        public int hardwareFlags;

        /**
         * 当前连接的打印机的设备的软件支持标识。
         */
        public int softwareFlags;

        /**
         * 当前连接的打印机的设备的属性标识。
         */
        public int attributeFlags;

        /**
         * 当前连接的打印机的设备的固件升级 CRC。
         */
        public int upgradeCRC;

        /**
         * 当前连接的打印机的提示音设置情况
         */
        public boolean openHintVoice;

        /**
         * 当前连接的打印机是否自动走纸到下一页
         */
        public boolean autoOutPage;

        /**
         * 当前连接的打印机的通用标识可否设置
         */
        public boolean canSetGenFlags;

        /**
         * 当前打印机的打印头的温度
         */
        public double printerHeadTem;

        /**
         * 当前打印机的电池电压
         */
        public double batteryVoltage;

        /**
         * 制造商出厂时间
         */
        public String manuShipTime;

        /**
         * MCU ID 值
         */
        public String mcuId;

        /**
         * 栈开始地址
         */
        public String stackHead;

        /**
         * 栈结束地址
         */
        public String stackTail;

        /**
         * 堆开始地址
         */
        public String heapHead;

        /**
         * 堆结束地址
         */
        public String heapTail;

        /**
         * 最大栈占用
         */
        public int maxStack;

        /**
         * 堆未使用大小
         */
        public int heapUnused;

        /**
         * 堆最小未使用大小
         */
        public int heapMinUnused;

        /**
         * The four debug strings are not set by the constructor and not printed by toString, yet
         * equals compares them.
         */
        public String debug1;

        public String debug2;

        public String debug3;

        public String debug4;

        /**
         * 总共打印的工作行数
         */
        public int workLines;

        /**
         * 总打印过的行数
         */
        public int printLines;

        /**
         * 空走的行数
         */
        public int nullLines;

        /**
         * 打印的页数
         */
        public int printPages;

        /**
         * 当前电池的充电状态
         */
        public int chargeStatus;

        /**
         * 当前打印机状态
         */
        public int printerStatus;

        /**
         * Left out of the constructor and toString, so it stays 0 unless assigned directly, but it
         * still takes part in equals.
         */
        public int batteryCount;


        /**
         * Sets the identity, print-setting, capability and flag fields. paperWidth,
         * printerLocateArea, the three booleans, temperature, voltage, the memory and debug
         * strings, and the counters keep Java defaults (0, false, 0.0, null) until they are
         * assigned afterwards.
         */
        public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion,
                String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth, int printDarkness,
                int darknessCount, int darknessMinSuggested, int printSpeed, int speedCount, int gapType, int gapLength,
                int motorMode, int autoPowerOffMins, int language, int[] supportedGapTypes, int[] supportedMotorModes,
                int[] supportedLanguages, String manufacturer, String seriesName, String devIntName,
                int peripheralFlags, int hardwareFlags, int softwareFlags, int attributeFlags, int upgradeCRC) {
            super();
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;
            this.printDarkness = printDarkness;
            this.darknessCount = darknessCount;
            this.darknessMinSuggested = darknessMinSuggested;
            this.printSpeed = printSpeed;
            this.speedCount = speedCount;
            this.gapType = gapType;
            this.gapLength = gapLength;
            this.motorMode = motorMode;
            this.autoPowerOffMins = autoPowerOffMins;
            this.language = language;
            // The arrays go through the setters, so this object keeps its own copies; later edits
            // to the caller's arrays do not reach it, and null arrives as an empty array.
            this.setSupportedGapTypes(supportedGapTypes);
            this.setSupportedMotorModes(supportedMotorModes);
            this.setSupportedLanguages(supportedLanguages);
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.attributeFlags = attributeFlags;
            this.upgradeCRC = upgradeCRC;
        }

        /**
         * 设置当前打印机的纸张间隙类型信息
         *
         * @param types 当前打印机所有支持的纸张间隙类型
         */
        public void setSupportedGapTypes(int[] types) {
            // Null and zero-length input both become a fresh empty array, so the field is non-null
            // after this call and Arrays.equals treats the two cases alike.
            if (types == null || types.length <= 0) {
                this.supportedGapTypes = new int[0];
            } else {
                this.supportedGapTypes = new int[types.length];
                System.arraycopy(types, 0, this.supportedGapTypes, 0, types.length);
            }
        }

        /**
         * 设置当前打印机的电机模式类型信息
         *
         * @param modes 当前打印机所有支持的电机模式类型
         */
        public void setSupportedMotorModes(int[] modes) {
            // Same copy-and-normalize rule as setSupportedGapTypes: null or empty becomes a new
            // empty array, otherwise an element-by-element copy.
            if (modes == null || modes.length <= 0) {
                this.supportedMotorModes = new int[0];
            } else {
                this.supportedMotorModes = new int[modes.length];
                System.arraycopy(modes, 0, this.supportedMotorModes, 0, modes.length);
            }
        }

        /**
         * 设置当前打印机的多语言类型信息
         *
         * @param languages 当前打印机所有支持的多语言类型
         */
        public void setSupportedLanguages(int[] languages) {
            // Same copy-and-normalize rule as the other two array setters.
            if (languages == null || languages.length <= 0) {
                this.supportedLanguages = new int[0];
            } else {
                this.supportedLanguages = new int[languages.length];
                System.arraycopy(languages, 0, this.supportedLanguages, 0, languages.length);
            }
        }

        /**
         * 获取deviceAddrType对应的类型
         *
         * @return AddressType
         */
        public AddressType getAddressType() {
            // The int-to-enum mapping is left to AddressType.valueOf(int), so the result for a
            // code it does not recognize is decided there.
            return AddressType.valueOf(deviceAddrType);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Lists only the fields the constructor sets. paperWidth, printerLocateArea and every
            // field after upgradeCRC are absent, so two objects that print identically can still
            // be unequal. The address type is rendered in the ADDRESS_TYPE style of
            // ValueFormatter, the flag and CRC fields through ValueFormatter.format, and the
            // arrays through Arrays.toString.
            return "PrinterParam [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion="
                    + deviceVersion + ", softwareVersion=" + softwareVersion + ", deviceAddress=" + deviceAddress
                    + ", deviceAddrType=" + ValueFormatter.formatStyled(deviceAddrType, true, FormatStyle.Kind.ADDRESS_TYPE) + ", printerDPI=" + printerDPI
                    + ", printerWidth=" + printerWidth + ", printDarkness=" + printDarkness + ", darknessCount="
                    + darknessCount + ", darknessMinSuggested=" + darknessMinSuggested + ", printSpeed=" + printSpeed
                    + ", speedCount=" + speedCount + ", gapType=" + gapType + ", gapLength=" + gapLength
                    + ", motorMode=" + motorMode + ", autoPowerOffMins=" + autoPowerOffMins + ", language=" + language
                    + ", supportedGapTypes=" + Arrays.toString(supportedGapTypes) + ", supportedMotorModes="
                    + Arrays.toString(supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(
                    supportedLanguages) + ", manufacturer=" + manufacturer + ", seriesName = " + seriesName
                    + ", devIntName = " + devIntName + ", peripheralFlags = " + ValueFormatter.format(peripheralFlags)
                    + ", hardwareFlags = " + ValueFormatter.format(hardwareFlags) + ", softwareFlags = " + ValueFormatter.format(
                    softwareFlags) + ", attributeFlags = " + ValueFormatter.format(attributeFlags) + ", upgradeCRC = " + ValueFormatter.format(
                    upgradeCRC) + "]";
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            // Identity shortcut before any field is read.
            if (this == object) {
                return true;
            }
            if (object == null) {
                return false;
            }
            // The cast sits inside the try, so an argument that is not a PrinterParam raises
            // ClassCastException; the catch prints the stack trace and returns false.
            try {
                PrinterParam other = (PrinterParam) object;
                if (deviceType != other.deviceType) {
                    return false;
                }
                // String fields go through StringUtils.isEqual rather than calling equals on a
                // field that may be null.
                if (!StringUtils.isEqual(deviceName, other.deviceName)) {
                    return false;
                }
                if (!StringUtils.isEqual(deviceVersion, other.deviceVersion)) {
                    return false;
                }
                if (!StringUtils.isEqual(softwareVersion, other.softwareVersion)) {
                    return false;
                }
                if (!StringUtils.isEqual(deviceAddress, other.deviceAddress)) {
                    return false;
                }
                if (deviceAddrType != other.deviceAddrType) {
                    return false;
                }
                if (printerDPI != other.printerDPI) {
                    return false;
                }
                if (printerWidth != other.printerWidth) {
                    return false;
                }
                // paperWidth and printerLocateArea are compared even though the constructor and
                // toString leave them out.
                if (paperWidth != other.paperWidth) {
                    return false;
                }
                if (printerLocateArea != other.printerLocateArea) {
                    return false;
                }
                if (printDarkness != other.printDarkness) {
                    return false;
                }
                if (darknessCount != other.darknessCount) {
                    return false;
                }
                if (darknessMinSuggested != other.darknessMinSuggested) {
                    return false;
                }
                if (printSpeed != other.printSpeed) {
                    return false;
                }
                if (speedCount != other.speedCount) {
                    return false;
                }
                if (gapType != other.gapType) {
                    return false;
                }
                if (gapLength != other.gapLength) {
                    return false;
                }
                if (motorMode != other.motorMode) {
                    return false;
                }
                if (autoPowerOffMins != other.autoPowerOffMins) {
                    return false;
                }
                if (language != other.language) {
                    return false;
                }
                // Arrays are compared by content and order, so {1, 2} and {2, 1} are unequal. A
                // null array and an empty array also differ if a field was assigned directly
                // rather than through a setter.
                if (!Arrays.equals(supportedGapTypes, other.supportedGapTypes)) {
                    return false;
                }
                if (!Arrays.equals(supportedMotorModes, other.supportedMotorModes)) {
                    return false;
                }
                if (!Arrays.equals(supportedLanguages, other.supportedLanguages)) {
                    return false;
                }
                if (!StringUtils.isEqual(manufacturer, other.manufacturer)) {
                    return false;
                }
                if (!StringUtils.isEqual(seriesName, other.seriesName)) {
                    return false;
                }
                if (!StringUtils.isEqual(devIntName, other.devIntName)) {
                    return false;
                }
                if (peripheralFlags != other.peripheralFlags) {
                    return false;
                }
                if (hardwareFlags != other.hardwareFlags) {
                    return false;
                }
                if (softwareFlags != other.softwareFlags) {
                    return false;
                }
                if (attributeFlags != other.attributeFlags) {
                    return false;
                }
                if (upgradeCRC != other.upgradeCRC) {
                    return false;
                }
                // From here on the fields are ones the constructor does not set. Status readings
                // such as head temperature, voltage, charge state and print counters therefore
                // make otherwise identical settings unequal.
                if (openHintVoice != other.openHintVoice) {
                    return false;
                }
                if (autoOutPage != other.autoOutPage) {
                    return false;
                }
                if (canSetGenFlags != other.canSetGenFlags) {
                    return false;
                }
                // The doubles are compared with !=, so a NaN reading never matches, not even
                // itself, and 0.0 matches -0.0.
                if (printerHeadTem != other.printerHeadTem) {
                    return false;
                }
                if (batteryVoltage != other.batteryVoltage) {
                    return false;
                }
                if (!StringUtils.isEqual(manuShipTime, other.manuShipTime)) {
                    return false;
                }
                if (!StringUtils.isEqual(mcuId, other.mcuId)) {
                    return false;
                }
                if (!StringUtils.isEqual(stackHead, other.stackHead)) {
                    return false;
                }
                if (!StringUtils.isEqual(stackTail, other.stackTail)) {
                    return false;
                }
                if (!StringUtils.isEqual(heapHead, other.heapHead)) {
                    return false;
                }
                if (!StringUtils.isEqual(heapTail, other.heapTail)) {
                    return false;
                }
                if (maxStack != other.maxStack) {
                    return false;
                }
                if (heapUnused != other.heapUnused) {
                    return false;
                }
                if (heapMinUnused != other.heapMinUnused) {
                    return false;
                }
                if (!StringUtils.isEqual(debug1, other.debug1)) {
                    return false;
                }
                if (!StringUtils.isEqual(debug2, other.debug2)) {
                    return false;
                }
                if (!StringUtils.isEqual(debug3, other.debug3)) {
                    return false;
                }
                if (!StringUtils.isEqual(debug4, other.debug4)) {
                    return false;
                }
                if (workLines != other.workLines) {
                    return false;
                }
                if (printLines != other.printLines) {
                    return false;
                }
                if (nullLines != other.nullLines) {
                    return false;
                }
                if (printPages != other.printPages) {
                    return false;
                }
                if (chargeStatus != other.chargeStatus) {
                    return false;
                }
                if (printerStatus != other.printerStatus) {
                    return false;
                }
                if (batteryCount != other.batteryCount) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Reached only when every compared field matched.
            return true;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#clone()
         */
        @Override
        public PrinterParam clone() {
            // Object.clone makes a shallow copy: primitives and String references are duplicated,
            // but the three int arrays are shared with the original. Writing an element of the
            // clone's supportedGapTypes therefore changes the original, while calling a setter on
            // the clone replaces its array and leaves the original alone.
            try {
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // Reached only if Object.clone throws CloneNotSupportedException, which it does not do
            // here because the class implements Cloneable.
            return null;
        }

        /**
         * 获取地址类型组。
         * <p>
         * 高四位全为 1 时返回原值，否则返回高四位所在的组值。
         *
         * @param value 地址类型值
         * @return 地址类型组
         */
        public static int getAddressGroup(int value) {
            // With bits 4 to 7 all set, the value is returned whole, including higher bits: 0xF3
            // gives 0xF3 and 0x1F3 gives 0x1F3. Otherwise only bits 4 to 7 survive: 0x23 gives
            // 0x20 and 0x123 also gives 0x20.
            if ((value & 0xf0) == 0xf0) {
                return value;
            }
            return (value & 0xf0);
        }
    }

    /**
     * 打印机状态参数名称常量集，补充 PrintParamName 常量没有包含的参数
     */
    interface PrinterParamName extends PrintParamName {
        /**
         * 电机模式参数名称
         */
        String MOTOR_MODE      = "MOTOR_MODE";
        /**
         * 自动关机时间参数名称
         */
        String AUTO_POWEROFF   = "AUTO_POWEROFF";
        /**
         * 语言参数名称
         */
        String LANGUAGE        = "LANGUAGE";
    }

    /**
     * 系统发现打印机设备描述信息对象。
     * <p>
     * 相对于 PrinterAddress 增加了蓝牙信号强度 rssi 值。
     */
    class DiscoveriedPrinter extends PrinterAddress {
        /**
         * 扫描获得的打印机地址类型。
         */
        public final AddressType discoveriedType;

        /**
         * 扫描获得的打印机的 RSSI 值。
         */
        public final Integer rssi;

        /**
         * addType goes to the PrinterAddress base. disType records the type seen during scanning,
         * and rssi may be null when no signal value is known.
         */
        public DiscoveriedPrinter(String shownName, String macAddress, AddressType addType, AddressType disType, Integer rssi) {
            super(shownName, macAddress, addType);
            this.discoveriedType = disType;
            this.rssi = rssi;
        }

        public DiscoveriedPrinter(PrinterAddress address) {
            // Uses the address's own type as the discovered type and null for rssi, so
            // getShownRssiLevel returns -1 and getRssiLevel returns 0.
            this(address, address.addressType, null);
        }

        /**
         * Field-for-field copy; rssi is an Integer reference and is shared.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter copy) {
            super(copy.shownName, copy.macAddress, copy.addressType);
            this.discoveriedType = copy.discoveriedType;
            this.rssi = copy.rssi;
        }

        public DiscoveriedPrinter(PrinterAddress address, AddressType discoveriedType, Integer rssi) {
            super(address.shownName, address.macAddress, address.addressType);
            this.discoveriedType = discoveriedType;
            this.rssi = rssi;
        }

        /**
         * Keeps the discovered type and rssi but replaces the base address type, so the two types
         * can differ afterwards.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter address, AddressType addType) {
            super(address.shownName, address.macAddress, addType);
            this.discoveriedType = address.discoveriedType;
            this.rssi = address.rssi;
        }

        /**
         * Copies everything except rssi, which is replaced, for example after a fresh scan
         * reading.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter address, Integer rssi) {
            super(address.shownName, address.macAddress, address.addressType);
            this.discoveriedType = address.discoveriedType;
            this.rssi = rssi;
        }

        /**
         * 用于外界显示蓝牙扫描结果列表时，获取应该显示的蓝牙信号条的数量。
         *
         * 结果只返回 -1 或者 0 - 5 的值，-1 表示隐藏信号图标。
         */
        public int getShownRssiLevel() {
            // Uses the stored rssi, so a printer built without a signal value yields -1.
            return getShownRssiLevel(rssi);
        }

        /**
         * 直接传入 RSSI 值，返回用于外界显示蓝牙扫描结果列表时，应该显示的蓝牙信号条的数量。
         *
         * 结果只返回 -1 或者 0 - 5 的值，-1 表示隐藏信号图标。
         *
         * @param rssi RSSI 值，无效值为 null
         * @return -1 无效，0 - 5 正常
         */
        public static int getShownRssiLevel(Integer rssi) {
            // Each threshold is an exclusive lower bound. null, 0 and positive values give -1, and
            // so does anything below -125. -120 gives 0 and -110 gives 1. -100 gives 1, -85 gives
            // 2, -70 gives 3 and -55 gives 4. Any value from -50 to -1 gives 5.
            if (rssi == null) {
                return -1;
            }
            if (rssi >= 0) {
                return -1; // invalid value
            }
            if (rssi < -125) {
                return -1; // invalid value
            }
            if (rssi < -110) {
                return 0;
            }
            if (rssi < -95) {
                return 1;
            }
            if (rssi < -80) {
                return 2;
            }
            if (rssi < -65) {
                return 3;
            }
            if (rssi < -50) {
                return 4;
            }

            return 5;
        }

        /**
         * 返回蓝牙信号的强度级别。
         * 返回值 0 表示超出范围，1 ~ 3 表示信号由弱到强。
         */
        public int getRssiLevel() {
            // Uses the stored rssi; null gives 0.
            return getRssiLevel(rssi);
        }

        /**
         * 返回蓝牙信号的强度级别。
         * 返回值 0 表示无效或超出范围，1 ~ 3 表示信号由弱到强。
         */
        public static int getRssiLevel(Integer rssi) {
            // A coarser three-step scale. null, any positive value and anything below -90 give 0.
            // -90 to -76 give 1, -75 to -61 give 2, and -60 up to 0 give 3. Unlike
            // getShownRssiLevel, exactly 0 counts as strongest here instead of invalid.
            if (rssi == null) {
                return 0;
            }
            if (rssi > 0 || rssi < -90) {
                return 0;
            }
            if (rssi < -75) {
                return 1;
            }
            if (rssi < -60) {
                return 2;
            }
            return 3;
        }

        /*
         * (non-Javadoc)
         *
         * @see Object#toString()
         */
        @Override
        public String toString() {
            // The text starts with "PrinterAddress" and shows rssi but not discoveriedType.
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType="
                    + addressType + ", rssi=" + rssi + "]";
        }

        /*
         * (non-Javadoc)
         *
         * @see Object#equals(Object o)
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            // The base PrinterAddress.equals is checked first, and only when it returns true do
            // the type-specific checks below run.
            if (!super.equals(o)) {
                return false;
            }

            try {
                // For another DiscoveriedPrinter, the discovered type is compared by reference and
                // rssi by value, with null matching only null, so the same printer scanned at -60
                // and at -61 is unequal.
                if (o instanceof DiscoveriedPrinter) {
                    DiscoveriedPrinter other = (DiscoveriedPrinter) o;

                    return discoveriedType == other.discoveriedType
                            && (rssi == null ? other.rssi == null : (other.rssi == null ? false : rssi.equals(other.rssi)));
                } else if (o instanceof PrinterAddress) {
                    return true;
                } else if (o instanceof String) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any other argument type, or an exception during the checks, ends here as false.
            return false;
        }

        /**
         * In byShown mode, the base address and the displayed bar count decide equality, ignoring
         * discoveriedType and the exact rssi. For example, -60 and -55 both show 4 bars and match,
         * while -60 and -45 (4 against 5) do not.
         */
        public boolean equals(DiscoveriedPrinter o, boolean byShown) {
            if (!byShown) {
                // Without byShown, falls back to the full equals, which also compares the
                // discovered type and the exact rssi.
                return equals(o);
            }

            return super.equals(o) && getShownRssiLevel() == o.getShownRssiLevel();
        }
    }

    /**
     * 获取当前打印机的参数信息。
     *
     * @return 当前打印机的参数信息对象
     */
    public PrinterParam getPrinterParam();

    /**
     * 刷新当前连接的打印机的参数信息。
     *
     * @return 成功返回 true，否则返回 false
     */
    public boolean refreshPrinterParam();

    /**
     * 获取当前打印机的能力信息。
     *
     * @return 打印机能力信息对象
     */
    public BluetoothUtil.ParseResult getPrinterCapability();

    /**
     * 设置当前连接打印机的若干打印参数。
     *
     * @param params 需要设置的参数键值对
     * @return 执行成功返回 true，否则返回 false
     */
    public boolean setPrinterParam(Bundle params);

    /**
     * 设置当前连接打印机的若干打印参数。
     *
     * @param params 需要设置的参数键值对
     * @param cb     回调接口对象
     * @return 执行成功返回 true，否则返回 false
     */
    public boolean setPrinterParam(Bundle params, IActionCallback cb);

    /**
     * 发送数据包组。
     *
     * @param data 数据包组
     * @return 执行成功返回 true，否则返回 false
     */
    public boolean sendDataPackage(DataPackages.Group data);

    /**
     * 发送数据包组。
     *
     * @param data 数据包组
     * @param cb   数据包处理结果回调接口
     * @return 执行成功返回 true，否则返回 false
     */
    public boolean sendDataPackage(DataPackages.Group data, IActionCallback cb);

    /**
     * 启动匹配地址类型的打印机设备扫描。
     *
     * @param matchType 匹配的地址类型
     * @return 启动成功返回 true，否则返回 false
     */
    boolean startDeviceDiscovery(AddressType matchType);

    /**
     * 启动匹配地址类型的打印机设备扫描。
     *
     * @param matchType 匹配的地址类型
     * @param cb        执行结果回调接口对象
     * @return 启动成功返回 true，否则返回 false
     */
    boolean startDeviceDiscovery(AddressType matchType, IActionCallback cb);

    /**
     * 配对（绑定）设备
     *
     * @param address macAddress
     * @return 成功返回 true，否则返回 false
     */
    boolean bond(String address);

    /**
     * 配对（绑定）设备
     *
     * @param address macAddress
     * @param pin     配对密钥
     * @return 成功返回 true，否则返回 false
     */
    boolean bond(String address, String pin);

    /**
     * 处理系统发来的 NFC 识别消息。
     *
     * @param intent     系统发来的消息对象
     * @return 处理成功返回 true，否则返回 false
     */
    boolean onNfcDiscovery(Intent intent);
}
