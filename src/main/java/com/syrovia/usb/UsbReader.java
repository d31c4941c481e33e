/*
 * Runs a background thread that polls one IN endpoint and passes each read to onRawData, which by
 * default feeds a DataHandler whose parsed packages go to onData. The thread starts in the
 * constructor and reads until disconnect clears the connection or a read throws, then calls
 * onDisconnected once.
 */
package com.syrovia.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;

public abstract class UsbReader {

    protected final UsbEndpoint endpoint;

    public UsbReader(UsbDeviceConnection connection, UsbEndpoint read) {
        this(connection, read, 8);
    }

    private UsbReader(UsbDeviceConnection connection, UsbEndpoint read, int priority) {
        this.connection = connection;
        this.endpoint = read;
        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    // The read buffer is one max-size packet, or 64 bytes if the endpoint reports
                    // no size.
                    int packetSize = endpoint.getMaxPacketSize();
                    if (packetSize <= 0) {
                        packetSize = 64;
                    }
                    byte[] rawData = new byte[packetSize];
                    // connection is volatile, so the null written by disconnect on another thread
                    // ends this loop after the current read, which times out after 20 ms.
                    while (UsbReader.this.connection != null) {
                        int length = readBulk(rawData, 20);
                        if (length > 0) {
                            onRawData(rawData, length);
                        }
                    }
                } catch (Throwable t) {
                    UsbPrinterChannel.LOG.debug("readData() exception!");
                }
                onDisconnected();
            }
        };
        // Priority 8 is above Thread.NORM_PRIORITY, which is 5.
        thread.setPriority(priority);
        thread.start();
    }

    protected final int readBulk(byte[] rawData, int timeout) {
        return connection.bulkTransfer(endpoint, rawData, rawData.length, timeout);
    }

    protected volatile UsbDeviceConnection connection;

    public final void disconnect() {
        connection = null;
    }

    public final void sendRequest(DataHandler.Listener listener) {
        dataHandler.addRequest(listener);
    }

    /**
     * By default each read is treated as a chunk of one byte stream; UsbPrinterChannel's reader
     * overrides this to remove HID framing.
     */
    protected void onRawData(byte[] buffer, int length) {
        dataHandler.parse(buffer, length);
    }

    protected abstract void onData(DataPackage data);

    protected abstract void onDisconnected();

    protected final DataHandler dataHandler = new DataHandler() {
        @Override
        protected final void onPackage(DataPackage data) {
            UsbReader.this.onData(data);
        }
    };

}
