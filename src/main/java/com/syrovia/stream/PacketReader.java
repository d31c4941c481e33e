/*
 * Reads the input stream on a daemon thread that the constructor starts at once. Each chunk goes
 * to a DataHandler, which assembles packages and passes each one to onPacketReceived. Listeners
 * added through addListener are registered on that same handler.
 */
package com.syrovia.stream;

import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;

import java.io.InputStream;

/**
 * 在自己的线程上读取输入流，经 DataHandler 拼成数据包后交给 onPacketReceived；
 * 流结束或读取出错时线程退出，并调用一次 onConnectionLost。
 */
public abstract class PacketReader {

    private final DataHandler dataHandler = new DataHandler() {
        @Override
        protected final void onPackage(DataPackage data) {
            onPacketReceived(data);
        }
    };

    public PacketReader(final InputStream inputStream) {
        Thread thread = new Thread("PacketReader") {
            @Override
            public final void run() {
                byte[] buffer = new byte[1024];
                try {
                    int length;
                    // read returns -1 at end of stream, which ends the loop. A return of 0 just
                    // loops again.
                    while ((length = inputStream.read(buffer)) >= 0) {
                        // Only the first length bytes of the reused buffer are valid for this
                        // read.
                        dataHandler.parse(buffer, length);
                    }
                } catch (Throwable t) {
                    // 连接已断开
                }
                // Runs once, after either a normal end of stream or any caught Throwable.
                onConnectionLost();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 登记收到的数据包的监听者。
     */
    public final void addListener(DataHandler.Listener listener) {
        dataHandler.addRequest(listener);
    }

    protected abstract void onPacketReceived(DataPackage packet);

    protected abstract void onConnectionLost();
}
