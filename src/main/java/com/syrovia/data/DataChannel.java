package com.syrovia.data;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

/**
 * 与打印机之间的数据通道（经典蓝牙、BLE、USB）。
 * <p>
 * 数据包格式见 {@link DataPackage}。on* 与 setPrinterState 由通道调用，由使用通道的一方实现。
 */
public interface DataChannel {

    /**
     * 已连接设备的地址，关闭后为 null。
     */
    String getDeviceAddress();

    /**
     * 通道和打印机是否支持该功能。
     */
    boolean supportsFeature(IDzPrinter2.PrinterParam param);

    /**
     * 打印机的固件是否为旧版本。
     */
    boolean isOldFirmware(IDzPrinter2.PrinterParam param);

    /**
     * 登记收到的数据包的监听者（如等待应答的 {@link DataHandler.Request}）。
     */
    void addListener(DataHandler.Listener listener);

    /**
     * 写入数据。chunked 为 true 时分成小块、每块之间稍作停顿。
     */
    boolean write(byte[] data, int start, int length, boolean chunked);

    /**
     * 关闭通道。
     */
    void close();

    /**
     * 收到一个没有监听者处理的数据包。
     */
    void onPacketReceived(DataPackage packet);

    /**
     * 通道的连接状态发生了变化。
     */
    void setPrinterState(IDzPrinter.PrinterState state);

    /**
     * 异步写入的通道：write 只提交数据，结果由 onWriteResult 报告。
     */
    interface Writable {
        interface State {
            int STATE_Idle = 0;
            int STATE_Busy = 1;
            int STATE_Full = 2;
        }

        /**
         * 返回 State 中的一个值。
         */
        int getChannelState();

        void onWriteResult(boolean success);
    }

    /**
     * 可配置的通道。
     */
    interface Configurable {
        /**
         * 启用或停止流控（信号强度轮询）。
         */
        boolean setFlowControl(boolean enable);

        void onRssiChanged(int rssi);
    }
}
