package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.ble.BluetoothUtil;
import com.syrovia.data.DataPackages;
import com.syrovia.usb.UsbDeviceMonitor;

import java.util.List;

/**
 * 打印机引擎：实现 IDzPrinter2。
 */
public class DzPrinter implements IDzPrinter2 {

    public static DzPrinter getInstance() {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DzPrinter createInstance(Bundle conf) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static UsbDeviceMonitor getUsbMonitor() {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void setAutoDisconnect(boolean enable) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public PrinterState getPrinterState() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public List<PrinterAddress> getDiscoveriedPrinterAddresses() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean waitPrinterState(PrinterState expectedState, long waitTimeout) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean init(Context context, IDzPrinterCallback printerCallback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void quit() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean discovery() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean discovery(AddressType addrType) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean discovery(IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean discovery(AddressType addrType, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connect(PrinterAddress address) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connect(PrinterAddress address, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connect(BluetoothDevice device, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connect(String macAddress) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connect(String macAddress, IActionCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connectSync(PrinterAddress address) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean connectSync(String address) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean reconnect() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean reconnect(IActionCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean reconnectSync() {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void cancel() {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public void cancel(int pageKey) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public int generatePageKey() {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle printParam) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle printParam, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean print(PrintDocument doc, Bundle printParam) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean print(PrintDocument doc, Bundle printParam, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean print(PrintTemplate label, Bundle printParam) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean print(PrintTemplate label, Bundle printParam, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public boolean command(byte[] cmdDatas) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean command(byte[] cmdDatas, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean upgrade(String firmwareFile) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean upgrade(String firmwareFile, IActionCallback printerCallback) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public PrinterParam getPrinterParam() {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean refreshPrinterParam() {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public BluetoothUtil.ParseResult getPrinterCapability() {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean setPrinterParam(Bundle params) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean setPrinterParam(Bundle params, IActionCallback cb) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean sendDataPackage(DataPackages.Group data) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean sendDataPackage(DataPackages.Group data, IActionCallback cb) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean startDeviceDiscovery(AddressType matchType) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean startDeviceDiscovery(AddressType matchType, IActionCallback cb) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public boolean bond(String address) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean bond(String address, String pin) {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public boolean onNfcDiscovery(Intent intent) {
        throw new UnsupportedOperationException("issue 10");
    }
}
