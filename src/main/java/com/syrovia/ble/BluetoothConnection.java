/*
 * Wraps an already connected classic Bluetooth socket as a DataChannel for a printer. The
 * constructor takes the socket's streams and builds a PacketReader on the input side. That reader
 * relays each parsed packet to onPacketReceived and turns a lost stream into the Disconnected
 * printer state. Outgoing bytes go through write, either in one piece or in 20-byte chunks. close
 * drops the socket and the stream and reader references, after which write fails and no address is
 * reported.
 */
package com.syrovia.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import com.syrovia.common.DzApplication;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.stream.PacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 经典蓝牙设备连接类
 *
 */
@SuppressLint("MissingPermission")
public abstract class BluetoothConnection implements DataChannel {

    /**
     * Bluetooth 通信Socket
     */
    private BluetoothSocket socket;

    /**
     * 数据输入流
     */
    private InputStream inputStream;

    /**
     * 数据输出流
     */
    private OutputStream outputStream;

    /**
     * 数据读取器
     */
    private PacketReader reader;

    /**
     * Both streams are fetched before anything is stored, so an IOException from either aborts
     * construction. Every instance therefore starts with its streams, reader and socket all set.
     */
    public BluetoothConnection(BluetoothSocket socket) throws IOException {
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        // The reader forwards each received packet to onPacketReceived and reports a lost stream as
        // the Disconnected state.
        reader = new PacketReader(inputStream) {
            @Override
            protected final void onPacketReceived(DataPackage packet) {
                BluetoothConnection.this.onPacketReceived(packet);
            }

            @Override
            protected final void onConnectionLost() {
                BluetoothConnection.this.setPrinterState(IDzPrinter.PrinterState.Disconnected);
            }
        };
        this.socket = socket;
    }

    /**
     * 判断设备是否连接
     *
     * @return true表示已连接，false表示未连接。
     */
    private boolean isConnected() {
        // Connection state rests only on the socket reference, which close clears. The stream
        // itself is not probed, so a dropped link still counts as connected until close runs.
        return socket != null;
    }

    /**
     * 获取已连接设备的地址
     *
     * @return 地址字符串
     */
    @Override
    public final String getDeviceAddress() {
        if (socket == null) {
            return null;
        }

        // The address comes from the socket's remote device via BluetoothUtil. It is null once
        // close has run.
        return BluetoothUtil.getAddress(socket.getRemoteDevice());
    }

    @Override
    public final boolean supportsFeature(IDzPrinter2.PrinterParam param) {
        // Tests bit 0 of attributeFlags: flags 5 give true, flags 4 give false.
        return (param.attributeFlags & 1) != 0;
    }

    @Override
    public final boolean isOldFirmware(IDzPrinter2.PrinterParam param) {
        // True when the printer's softwareVersion orders below the fixed version string under
        // StringUtils.compareVersion.
        return StringUtils.compareVersion(param.softwareVersion, "20230704") < 0;
    }

    @Override
    public final void addListener(DataHandler.Listener listener) {
        // Listeners are attached to the reader, so they see what it parses from the input stream.
        reader.addListener(listener);
    }

    /**
     * 向Bluetooth设备写入数据
     *
     * @return true表示写入成功，false表示写入失败。
     */
    @Override
    public final boolean write(byte[] data, int start, int length, boolean chunked) {
        // Null data or a non-positive length is refused without touching the stream.
        if (data == null || length <= 0) {
            return false;
        }
        // A length larger than the whole array is refused before anything is sent.
        if (length > data.length) {
            return false;
        }

        if (!isConnected()) {
            return false;
        }
        try {
            // Chunked example: 45 bytes go out as 20, 20, then 5. Each piece is flushed and
            // followed by DzApplication.sleep(5) before the next.
            if (chunked) {
                // 按20字节分包发送
                while (length >= 20) {
                    outputStream.write(data, start, 20);
                    outputStream.flush();
                    DzApplication.sleep(5);
                    start += 20;
                    length -= 20;
                }
                if (length > 0) {
                    outputStream.write(data, start, length);
                    outputStream.flush();
                    DzApplication.sleep(5);
                }
            } else {
                outputStream.write(data, start, length);
                outputStream.flush();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭经典蓝牙
     */
    @Override
    public final void close() {
        // Only a live connection is closed. Clearing socket makes isConnected false, so later
        // writes return false, getDeviceAddress returns null and a second close does nothing.
        if (isConnected()) {
            BluetoothUtil.closeSocket(socket);

            socket = null;
            inputStream = null;
            outputStream = null;
            reader = null;
        }
    }
}
