/*
 * Drives a label printer over classic Bluetooth, BLE or USB. It finds devices, opens one data
 * channel at a time, exchanges command and answer packets, and turns queued bitmaps, documents and
 * templates into 1-bit rows sent page by page. Connects and prints are queued on one single-thread
 * executor. connectSync, command, setPrinterParam, upgrade and sendDataPackage run on the caller's
 * thread and share the channel through a write lock. A cancel generation counter is captured when
 * a task is queued and compared before and during its run, so cancel() drops queued connects and
 * stops prints at page boundaries. A connection is published as Connected only after printer info
 * and parameters have been read; setState wakes waitPrinterState and notifies the callback.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.syrovia.ble.BluetoothConnection;
import com.syrovia.ble.BluetoothUtil;
import com.syrovia.ble.DataChannelBLE;
import com.syrovia.common.Dispatcher;
import com.syrovia.common.DzApplication;
import com.syrovia.common.Logger;
import com.syrovia.data.CommandBuilder;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;
import com.syrovia.data.DataPackages;
import com.syrovia.lpapi.IAtBitmap;
import com.syrovia.usb.UsbDeviceMonitor;
import com.syrovia.usb.UsbPrinterChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 打印机引擎：实现 IDzPrinter2。
 * <p>
 * 连接、打印等长操作按提交顺序在引擎自己的工作线程上执行，结果经 IDzPrinterCallback 与 IActionCallback 报告。
 * 与打印机之间的数据包格式见 {@link DataPackage}。
 */
@SuppressLint("MissingPermission")
public class DzPrinter implements IDzPrinter2 {
    private static final Logger LOG = Logger.getLogger("DzPrinter");

    /**
     * 经典蓝牙串口服务
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * cancel(int) 的这个取值表示停止搜索打印机（LPAPI.stopDiscovery）
     */
    private static final int CANCEL_DISCOVERY = 131072;
    /**
     * Base wait in milliseconds for an answer. Send uses it as the limit for a full write buffer,
     * a page end waits five times this, a BLE connection four times, and a BLE write twice this
     * plus three milliseconds per byte.
     */
    private static final long ANSWER_TIMEOUT = 3000;
    /**
     * Upper bound on dot rows per page-data packet; printPage lowers it further when the packet
     * payload cannot hold that many rows.
     */
    private static final int ROWS_PER_PACKET = 24;
    /**
     * Chunk size in bytes for firmware upgrade and data-package transfers; each chunk must be
     * answered before the next is sent.
     */
    private static final int BLOCK_SIZE = 4096;

    /**
     * Created lazily by getInstance; createInstance returns this same object, so every caller
     * drives one printer.
     */
    private static DzPrinter instance;
    private static UsbDeviceMonitor usbMonitor;
    /**
     * 打开着的 USB 通道，设备拔出时由 usbMonitor 通知它们断开
     */
    private static final List<DataChannel> usbChannels = new CopyOnWriteArrayList<DataChannel>();
    /**
     * Set by setAutoDisconnect and read by the visibility listener that getInstance registers.
     */
    private static volatile boolean autoDisconnect;

    /**
     * Creation parameters; openChannel reads PRINT_BLE from them. createInstance replaces the
     * whole bundle when given a non-null one.
     */
    private volatile Bundle conf;
    /**
     * Single thread, so queued connects and print jobs run strictly in submission order; a print
     * queued after a connect sees that connect's result.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write so getDiscoveriedPrinterAddresses can copy the list while Bluetooth callbacks
     * add to it.
     */
    private final List<PrinterAddress> discovered = new CopyOnWriteArrayList<PrinterAddress>();
    /**
     * Page keys marked by cancel(pageKey). printData removes a key when it acts on it, and the
     * worker task removes it again when the job ends, so a reused key starts unmarked.
     */
    private final Set<Integer> cancelledKeys = Collections.synchronizedSet(new java.util.HashSet<Integer>());
    /**
     * 排队或正在打印的任务的页面代码；cancel(pageKey) 只取消其中的任务
     */
    private final List<Integer> pendingKeys = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Source for generatePageKey; the first key handed out is 1, leaving 0 to mean no key in
     * PAGE_KEY.
     */
    private final AtomicInteger pageKeys = new AtomicInteger(0);
    /**
     * Bumped by cancel(). A queued connect or print remembers the value at queue time and treats
     * any later change as cancellation.
     */
    private final AtomicInteger cancelGeneration = new AtomicInteger(0);
    /**
     * Held for the whole of one packet write in send, so packets from the worker and from
     * caller-thread commands never interleave.
     */
    private final Object writeLock = new Object();
    /**
     * 连接一个接一个地进行；连接期间 waitPrinterState 和 disconnect 不必等它
     */
    private final Object openLock = new Object();
    /**
     * BLE 通道报告的写入结果（onWriteResult），writeBle 等待它
     */
    private final BlockingQueue<Boolean> bleWrites = new LinkedBlockingQueue<Boolean>();

    /**
     * Application context set by init. Discovery and bonding need it to register receivers, and
     * they return false while it is null.
     */
    private Context context;
    /**
     * Set by init and cleared by quit. Each use reads it into a local first, because another
     * thread can change it.
     */
    private volatile IDzPrinterCallback callback;
    private volatile PrinterState state = PrinterState.Disconnected;
    /**
     * Printer of the current or latest connection attempt. close() leaves it set, so disconnect
     * still reports the state change against it.
     */
    private volatile PrinterAddress address;
    /**
     * Target of the last open; kept after disconnect so reconnect can reuse it.
     */
    private volatile PrinterAddress lastAddress;
    private volatile DataChannel channel;
    private volatile PrinterInfo info;
    private volatile PrinterParam param;
    /**
     * Non-null while a search is running; stopDiscovery checks it to decide whether there is
     * anything to stop.
     */
    private BroadcastReceiver discoveryReceiver;
    private ScanCallback leScanCallback;
    private IActionCallback discoveryCallback;
    /**
     * BLE 通道的状态机需要一个有 Looper 的线程
     */
    private HandlerThread bleThread;

    protected DzPrinter() {
    }

    /**
     * 默认配置参数的打印机单例。
     */
    public static synchronized DzPrinter getInstance() {
        // The first call creates the instance and registers the visibility listener once. The
        // method is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new DzPrinter();
            DzApplication.dispatcher.addListener(new Dispatcher.Listener() {
                @Override
                public void onEvent(int event, Object arg) {
                    // 应用隐藏时按需断开与打印机的连接
                    if (event == 2 && arg == DzApplication.Visibility.Hidden && autoDisconnect) {
                        instance.disconnect();
                    }
                }
            });
        }
        return instance;
    }

    /**
     * 按配置参数取得打印机：默认单例换用这些参数（PRINT_BLE；PRINT_DPI 由绘制的页面带着；null 时保留已有的参数），
     * 这样 IDzPrinter.Factory 的命令也送到同一台打印机。
     */
    public static DzPrinter createInstance(Bundle conf) {
        // Always returns the shared instance. A null bundle keeps the current configuration
        // instead of resetting it.
        DzPrinter printer = getInstance();
        if (conf != null) {
            printer.conf = conf;
        }
        return printer;
    }

    /**
     * USB 打印机的监视器（第一次使用时创建）：拔出的设备是已连接的打印机时断开连接。
     */
    public static synchronized UsbDeviceMonitor getUsbMonitor() {
        if (usbMonitor == null) {
            usbMonitor = new UsbDeviceMonitor(DzApplication.getContext()) {
                @Override
                protected void onDeviceAttached(UsbDevice usbDevice) {
                    LOG.info("USB printer attached: " + usbDevice.getDeviceName());
                }

                @Override
                protected void onDeviceDetached(UsbDevice usbDevice) {
                    // Matches by device name, which is the address openUsb opened. The list is
                    // copy-on-write, so a channel can remove itself during this loop when its
                    // Disconnected state fires.
                    for (DataChannel ch : usbChannels) {
                        if (usbDevice.getDeviceName().equals(ch.getDeviceAddress())) {
                            ch.setPrinterState(PrinterState.Disconnected);
                        }
                    }
                }
            };
        }
        return usbMonitor;
    }

    public static void setAutoDisconnect(boolean enable) {
        autoDisconnect = enable;
    }

    // ------------------------------------------------------------------ 状态与回调

    private void setState(PrinterAddress address, PrinterState newState) {
        // The check and update happen under the monitor that waitPrinterState waits on. A repeated
        // state returns early, so callbacks see each change once.
        synchronized (this) {
            if (state == newState) {
                return;
            }
            state = newState;
            // Wakes every waitPrinterState caller so it rechecks its expected group.
            notifyAll();
        }
        // The callback runs outside the lock, so it may call back into the engine without holding
        // the monitor.
        IDzPrinterCallback cb = callback;
        if (cb != null) {
            cb.onStateChange(address, newState);
        }
    }

    private static void progress(IActionCallback cb, GeneralProgress progress, Object arg) {
        if (cb != null) {
            cb.onProgress(progress, arg);
        }
    }

    private void printProgress(PrintData data, PrintProgress progress, Object arg) {
        IDzPrinterCallback cb = callback;
        if (cb != null) {
            cb.onPrintProgress(address, data, progress, arg);
        }
    }

    /**
     * Extended callbacks are delivered only when the registered callback also implements
     * IDzPrinterCallback2.
     */
    private IDzPrinterCallback2 callback2() {
        IDzPrinterCallback cb = callback;
        return cb instanceof IDzPrinterCallback2 ? (IDzPrinterCallback2) cb : null;
    }

    private boolean isConnected() {
        return channel != null && state.group() == 2;
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        // Info is hidden until the state is published as connected, even though queryInfo sets it
        // earlier during a connection attempt.
        return isConnected() ? info : null;
    }

    @Override
    public PrinterState getPrinterState() {
        return state;
    }

    @Override
    public List<PrinterAddress> getDiscoveriedPrinterAddresses() {
        return new ArrayList<PrinterAddress>(discovered);
    }

    @Override
    public boolean waitPrinterState(PrinterState expectedState, long waitTimeout) {
        // The deadline is computed once, and each wakeup recomputes the time left. A state change
        // outside the expected group therefore does not restart the full timeout. A timeout of
        // zero or less returns true only when the state already matches.
        long end = System.currentTimeMillis() + waitTimeout;
        synchronized (this) {
            // Compares groups, not exact states, so any state in the expected state's group ends
            // the wait.
            while (state.group() != expectedState.group()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait as if it had timed out.
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean init(Context context, IDzPrinterCallback printerCallback) {
        // Keeps the application context rather than a passed Activity; a null argument falls back
        // to the shared application context.
        this.context = context != null ? context.getApplicationContext() : DzApplication.getContext();
        // A null callback keeps the previously registered one instead of clearing it.
        if (printerCallback != null) {
            this.callback = printerCallback;
        }
        return this.context != null;
    }

    @Override
    public void quit() {
        // Stops a running search, invalidates queued work, then closes the channel. The callback
        // is dropped last, so the Disconnected change is still reported.
        cancel(CANCEL_DISCOVERY);
        cancel();
        disconnect();
        callback = null;
    }

    // ------------------------------------------------------------------ 查找打印机

    @Override
    public boolean discovery() {
        return discovery(null, null);
    }

    @Override
    public boolean discovery(AddressType addrType) {
        return discovery(addrType, null);
    }

    @Override
    public boolean discovery(IActionCallback printerCallback) {
        return discovery(null, printerCallback);
    }

    @Override
    public boolean discovery(AddressType addrType, IActionCallback printerCallback) {
        // Only this entry point clears the discovered list; startDeviceDiscovery on its own keeps
        // earlier results.
        discovered.clear();
        return startDeviceDiscovery(addrType, printerCallback);
    }

    @Override
    public boolean startDeviceDiscovery(AddressType matchType) {
        return startDeviceDiscovery(matchType, null);
    }

    /**
     * 启动经典蓝牙搜索和 BLE 扫描；每台支持的打印机只报告一次（onPrinterDiscovery），并记入已发现列表。
     */
    @Override
    public boolean startDeviceDiscovery(final AddressType matchType, IActionCallback cb) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || context == null) {
            progress(cb, GeneralProgress.Failed, null);
            return false;
        }
        // Ends any previous search, which reports Success to that search's callback, before this
        // one installs its own receiver and callback.
        cancel(CANCEL_DISCOVERY);
        discoveryCallback = cb;
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When classic discovery finishes, the whole search ends, including the BLE scan
                // started below.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    cancel(CANCEL_DISCOVERY);
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices that BluetoothUtil does not recognise as supported printers are ignored.
                if (!BluetoothUtil.isPrinterSupported(device, null)) {
                    return;
                }
                // Short.MIN_VALUE marks a missing RSSI extra, and it is passed on as null.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                onDeviceFound(BluetoothUtil.toPrinterAddress(device), matchType, rssi == Short.MIN_VALUE ? null : (int) rssi);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        boolean started = adapter.startDiscovery();
        progress(cb, started ? GeneralProgress.Start : GeneralProgress.Failed, null);
        // The BLE scan starts only when classic discovery started and the device has a BLE
        // scanner.
        if (started && DzApplication.hasBluetoothLe() && adapter.getBluetoothLeScanner() != null) {
            leScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (BluetoothUtil.isPrinterSupported(result.getDevice(), null)) {
                        onDeviceFound(BluetoothUtil.toPrinterAddress(result.getDevice()), matchType, result.getRssi());
                    }
                }
            };
            adapter.getBluetoothLeScanner().startScan(leScanCallback);
        }
        // The return value reflects classic discovery only.
        return started;
    }

    private void onDeviceFound(PrinterAddress found, AddressType matchType, Integer rssi) {
        // A null matchType accepts every address type, and DUAL addresses pass any filter; for
        // example, a BLE-only search still reports a dual-mode printer.
        if (found == null || matchType != null && found.addressType != matchType && found.addressType != AddressType.DUAL) {
            return;
        }
        for (PrinterAddress known : discovered) {
            if (known.equals(found.macAddress)) {
                return;
            }
        }
        // Each accepted device is stored with its address type and RSSI, then sent to both the
        // engine callback and the discovery callback.
        DiscoveriedPrinter printer = new DiscoveriedPrinter(found, found.addressType, rssi);
        discovered.add(printer);
        IDzPrinterCallback cb = callback;
        if (cb != null) {
            cb.onPrinterDiscovery(printer, rssi);
        }
        progress(discoveryCallback, GeneralProgress.Info, printer);
    }

    private void stopDiscovery() {
        // The receiver is taken and cleared first, so after the first call further
        // cancel(CANCEL_DISCOVERY) calls do nothing.
        BroadcastReceiver receiver = discoveryReceiver;
        if (receiver == null) {
            return;
        }
        discoveryReceiver = null;
        // Errors while unregistering or stopping the scans are logged and do not prevent the
        // Success report below.
        try {
            context.unregisterReceiver(receiver);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            if (leScanCallback != null) {
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(leScanCallback);
                leScanCallback = null;
            }
        } catch (Throwable e) {
            LOG.error(e.toString());
        }
        // Success is reported whether the search ended by itself or was stopped.
        progress(discoveryCallback, GeneralProgress.Success, null);
        discoveryCallback = null;
    }

    // ------------------------------------------------------------------ 连接

    @Override
    public boolean connect(PrinterAddress address) {
        return connect(address, null);
    }

    @Override
    public boolean connect(final PrinterAddress address, final IActionCallback printerCallback) {
        // Invalid addresses are rejected on the caller's thread; a true return only means the
        // connect was queued.
        if (address == null || !address.isValid()) {
            return false;
        }
        // Captured now, so a cancel() issued before the worker reaches this task turns it into a
        // Cancelled report without opening anything.
        final int generation = cancelGeneration.get();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (generation == cancelGeneration.get()) {
                    open(address, printerCallback);
                } else {
                    progress(printerCallback, GeneralProgress.Cancelled, address);
                }
            }
        });
        return true;
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        return connect(BluetoothUtil.toPrinterAddress(device), null);
    }

    @Override
    public boolean connect(BluetoothDevice device, IActionCallback printerCallback) {
        return connect(BluetoothUtil.toPrinterAddress(device), printerCallback);
    }

    @Override
    public boolean connect(String macAddress) {
        return connect(macAddress, null);
    }

    @Override
    public boolean connect(String macAddress, IActionCallback callback) {
        // A bare address string is treated as a classic Bluetooth (SPP) printer.
        return connect(new PrinterAddress(macAddress, AddressType.SPP), callback);
    }

    @Override
    public boolean connectSync(PrinterAddress address) {
        // Runs open directly on the caller's thread, outside the worker queue, so no queue-time
        // generation applies.
        return address != null && address.isValid() && open(address, null);
    }

    @Override
    public boolean connectSync(String address) {
        return connectSync(new PrinterAddress(address, AddressType.SPP));
    }

    /**
     * 打开到指定打印机的数据通道，取得打印机信息和参数。cancel() 或 disconnect() 结束进行中的连接。
     */
    private boolean open(PrinterAddress target, IActionCallback cb) {
        // openLock lets one open run at a time. disconnect and waitPrinterState synchronize on the
        // engine itself, so a slow open does not block them.
        synchronized (openLock) {
            PrinterInfo current = info; // 先取 info：close() 先清除 channel，再清除 info
            // Asking for the printer that is already connected reports success with its info and
            // does not reconnect.
            if (isConnected() && target.equals(address)) {
                progress(cb, GeneralProgress.Success, current);
                return true;
            }
            // The previous connection is closed before the new target is recorded. lastAddress is
            // set even if this attempt fails, so reconnect retries the same printer.
            close();
            address = target;
            lastAddress = target;
            // Remembered so that a cancel() during the blocking channel open is noticed
            // afterwards.
            int generation = cancelGeneration.get();
            setState(target, PrinterState.Connecting);
            progress(cb, GeneralProgress.Start, target);
            try {
                DataChannel newChannel = openChannel(target);
                // A disconnect() during openChannel sets the state to Disconnected, and a cancel()
                // bumps the generation. In either case the fresh channel is closed instead of
                // installed.
                if (newChannel != null && (generation != cancelGeneration.get() || state != PrinterState.Connecting)) {
                    newChannel.close(); // 连接已被结束
                } else if (newChannel != null) {
                    channel = newChannel;
                    // Connected is published only after info and parameters have been read.
                    // Generation and channel identity are checked again because the channel may
                    // have dropped, clearing channel, during those requests.
                    if (queryInfo() && refreshPrinterParam() && generation == cancelGeneration.get() && channel == newChannel) {
                        PrinterInfo connected = info; // close() 可能在状态发布后立即清除 info
                        setState(target, PrinterState.Connected);
                        progress(cb, GeneralProgress.Success, connected);
                        return true;
                    }
                }
            } catch (Throwable e) {
                LOG.error("open " + target + " failed: " + e);
            }
            // Every failure path ends here, including exceptions from the platform: the channel is
            // closed, and Disconnected and Failed are reported.
            close();
            setState(target, PrinterState.Disconnected);
            progress(cb, GeneralProgress.Failed, target);
            return false;
        }
    }

    /**
     * 按地址类型打开数据通道：USB，BLE（双模地址在配置参数 PRINT_BLE 为真时也用 BLE），其余为经典蓝牙。
     */
    private DataChannel openChannel(PrinterAddress target) throws Exception {
        // For USB addresses the macAddress field carries the UsbDevice name.
        if (target.addressType == AddressType.USB) {
            return openUsb(target.macAddress);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        // A running search is stopped before connecting, because an ongoing Bluetooth inquiry
        // competes with connection setup.
        cancel(CANCEL_DISCOVERY);
        // PRINT_BLE comes from the creation parameters, so a dual-mode address uses BLE only when
        // the instance was configured with it.
        if (target.addressType == AddressType.BLE || target.addressType == AddressType.DUAL && intParam(conf, PrintParamName.PRINT_BLE, 0) != 0) {
            return openBle(adapter.getRemoteDevice(target.macAddress));
        }
        // Classic connection: an RFCOMM socket to the serial port service, whose connect() blocks
        // this thread until it succeeds or throws.
        BluetoothSocket socket = adapter.getRemoteDevice(target.macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        return new BluetoothConnection(socket) {
            @Override
            public void onPacketReceived(DataPackage packet) {
                LOG.debug("Unexpected packet " + packet.command);
            }

            @Override
            public void setPrinterState(PrinterState state) {
                // Routed through onChannelState, which acts only while this is still the current
                // channel.
                onChannelState(this, state);
            }
        };
    }

    /**
     * 打开 BLE 通道。通道的状态机运行在 bleThread 上；要等通道报告 Connected（此后才能登记应答的监听者）。
     */
    private DataChannel openBle(final BluetoothDevice device) throws InterruptedException {
        // Counted down once the channel is usable, has disconnected, or could not start
        // connecting; the connected flag tells the first case apart.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean connected = new AtomicBoolean();
        final DataChannelBLE ble = new DataChannelBLE(context) {
            @Override
            public void onPacketReceived(DataPackage packet) {
                LOG.debug("Unexpected packet " + packet.command);
            }

            @Override
            public void setPrinterState(PrinterState state) {
                if (state == PrinterState.Connected) {
                    // 排在状态机完成这次状态切换之后
                    post(new Runnable() {
                        @Override
                        public void run() {
                            connected.set(true);
                            done.countDown();
                        }
                    });
                } else if (state == PrinterState.Disconnected) {
                    // A disconnect releases the waiting open at once and also queues false into
                    // bleWrites, so a writer waiting in writeBle fails instead of running to its
                    // timeout.
                    done.countDown();
                    bleWrites.add(false);
                }
                onChannelState(this, state);
            }

            @Override
            public void onWriteResult(boolean success) {
                if (!success) {
                    LOG.error("BLE write failed");
                }
                // Each write result is queued, and writeBle takes one result per packet.
                bleWrites.add(success);
            }

            @Override
            public void onRssiChanged(int rssi) {
                LOG.debug("BLE rssi " + rssi);
            }
        };
        // The Looper thread is created on the first BLE use and reused for later BLE connections.
        if (bleThread == null) {
            bleThread = new HandlerThread("DzPrinter.BLE");
            bleThread.start();
        }
        new Handler(bleThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // connect runs on the BLE thread. If it cannot start, the latch is released so the
                // open fails without waiting.
                if (!ble.connect(device)) {
                    done.countDown();
                }
            }
        });
        // 通道连接的各个阶段共有 10 秒，超时后不再报告
        if (done.await(ANSWER_TIMEOUT * 4, TimeUnit.MILLISECONDS) && connected.get()) {
            return ble;
        }
        // On timeout or failure the half-open channel is closed before returning null.
        ble.close();
        return null;
    }

    /**
     * 打开 USB 打印机，deviceName 为 UsbDevice 的设备名；还没有权限时申请权限，这次打开失败。
     */
    private DataChannel openUsb(String deviceName) {
        UsbDeviceMonitor monitor = getUsbMonitor();
        UsbDevice device = monitor.findDeviceByName(deviceName, true);
        if (device == null) {
            return null;
        }
        // Without permission, the system request is started and this attempt fails. A later
        // connect, after the user grants permission, can succeed.
        if (!monitor.usbManager.hasPermission(device)) {
            monitor.requestPermission(device);
            return null;
        }
        UsbPrinterChannel.InterfaceInfo usbInterface = UsbPrinterChannel.findInterface(device);
        // The device is opened only when it exposes a printer interface that findInterface
        // accepts.
        UsbDeviceConnection connection = usbInterface == null ? null : UsbDeviceMonitor.openDevice(monitor.usbManager, device);
        if (connection == null) {
            return null;
        }
        DataChannel usb = new UsbPrinterChannel(device, connection, usbInterface) {
            @Override
            public void onPacketReceived(DataPackage packet) {
                LOG.debug("Unexpected packet " + packet.command);
            }

            @Override
            public void setPrinterState(PrinterState state) {
                if (state == PrinterState.Disconnected) {
                    // A disconnected channel removes itself, so the detach handler no longer
                    // matches it.
                    usbChannels.remove(this);
                }
                onChannelState(this, state);
            }
        };
        // Registered so the detach handler in getUsbMonitor can tell this channel its device is
        // gone.
        usbChannels.add(usb);
        return usb;
    }

    /**
     * 通道报告的状态：通道断开时引擎也随之断开。
     */
    private void onChannelState(DataChannel source, PrinterState newState) {
        // Reports from a channel that was already replaced or closed are ignored, so a stale
        // channel cannot disconnect its successor.
        if (source != channel) {
            return;
        }
        if (newState == PrinterState.Disconnected) {
            // Cleared before closing, so reports this channel raises while closing fail the check
            // above.
            channel = null;
            source.close();
            setState(address, PrinterState.Disconnected);
        }
    }

    private void close() {
        // channel is nulled before the old channel is closed, so onChannelState ignores anything
        // the old channel reports while it shuts down.
        DataChannel old = channel;
        channel = null;
        info = null;
        param = null; // 下一台打印机的参数不与这一台的比较
        if (old != null) {
            old.close();
        }
    }

    @Override
    public void disconnect() {
        // Holds the engine monitor, not openLock, so it can end an open in progress. The
        // Disconnected state it then sets makes that open discard its new channel.
        synchronized (this) {
            close();
        }
        // setState ignores this when the state is already Disconnected, so repeated calls report
        // once.
        setState(address, PrinterState.Disconnected);
    }

    @Override
    public boolean reconnect() {
        return reconnect(null);
    }

    @Override
    public boolean reconnect(IActionCallback callback) {
        // lastAddress is null before any connection, in which case connect returns false.
        return connect(lastAddress, callback);
    }

    @Override
    public boolean reconnectSync() {
        return connectSync(lastAddress);
    }

    // ------------------------------------------------------------------ 命令与应答

    /**
     * 写入一个数据包；旧固件或不支持该功能的通道分小块慢速写入，异步写入的通道等到有空位再写。
     */
    private boolean send(byte[] data) {
        // A local copy is used because another thread can clear channel at any time.
        DataChannel ch = channel;
        if (ch == null) {
            return false;
        }
        PrinterParam pm = param;
        // Writes are chunked while parameters are unknown. That includes the info and parameter
        // queries made while connecting, because close() clears param.
        boolean chunked = pm == null || ch.isOldFirmware(pm) || !ch.supportsFeature(pm);
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
        synchronized (writeLock) { // 一个数据包完整写入后才写下一个
            // For asynchronous channels that report a full buffer, send polls every 5 ms. After
            // ANSWER_TIMEOUT it gives up on the packet and returns false.
            while (ch instanceof DataChannel.Writable
                    && ((DataChannel.Writable) ch).getChannelState() == DataChannel.Writable.State.STATE_Full) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                DzApplication.sleep(5);
            }
            return ch instanceof DataChannelBLE ? writeBle((DataChannelBLE) ch, data, chunked) : ch.write(data, 0, data.length, chunked);
        }
    }

    /**
     * BLE 通道的状态机运行在 bleThread 上：写入也交给那个线程，并等待通道报告这次写入的结果。
     */
    private boolean writeBle(final DataChannelBLE ble, final byte[] data, final boolean chunked) {
        // Stale results from earlier writes are discarded, so the next result taken belongs to
        // this packet.
        bleWrites.clear();
        boolean posted = ble.post(new Runnable() {
            @Override
            public void run() {
                if (!ble.write(data, 0, data.length, chunked)) {
                    bleWrites.add(false);
                }
            }
        });
        try {
            // The timeout grows with packet size: 3 ms per byte plus twice ANSWER_TIMEOUT, so a
            // 4096-byte block waits up to 12288 + 6000 = 18288 ms. A failed post yields null and
            // so false.
            Boolean written = posted ? bleWrites.poll(data.length * 3L + ANSWER_TIMEOUT * 2, TimeUnit.MILLISECONDS) : null;
            return written != null && written;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * 发送一个请求并等待它的应答；失败或超时返回 null。
     */
    private DataPackage request(byte[] data) {
        DataChannel ch = channel;
        if (ch == null) {
            return null;
        }
        // The answer is matched by the command code, read from the second byte of the built
        // packet, with the ANSWER flag set.
        DataHandler.Request request = new DataHandler.Request((data[1] & 0xFF) | DataPackage.ANSWER);
        // The listener is attached before sending, so an answer that arrives at once is not
        // missed.
        ch.addListener(request);
        // A failed send returns null without waiting; otherwise waitAnswer gives null after
        // ANSWER_TIMEOUT.
        return send(data) ? request.waitAnswer(ANSWER_TIMEOUT) : null;
    }

    private static boolean isOk(DataPackage answer) {
        return answer != null && answer.getValue() == DataPackage.RESULT_OK;
    }

    private boolean queryInfo() {
        DataPackage p = request(new CommandBuilder((byte) DataPackage.CMD_PRINTER_INFO).build());
        if (p == null) {
            return false;
        }
        // The reads consume the answer in order, so their sequence must match the field layout of
        // the info packet.
        info = new PrinterInfo(p.readNumber(), p.readString(), p.readString(), p.readString(), p.readString(), p.readNumber(),
                p.readNumber(), p.readNumber(), p.readString(), p.readString(), p.readString(), p.readInt(), p.readInt(), p.readInt(),
                p.readString());
        return true;
    }

    @Override
    public boolean command(byte[] cmdDatas) {
        return command(cmdDatas, null);
    }

    /**
     * 发送指令并等待打印机的应答；IActionWithResponseCallback 收到应答的数据。
     */
    @Override
    public boolean command(byte[] cmdDatas, IActionCallback printerCallback) {
        // At least two bytes are required because request reads the command code from index 1.
        if (cmdDatas == null || cmdDatas.length < 2 || !isConnected()) {
            progress(printerCallback, GeneralProgress.Failed, null);
            return false;
        }
        DataPackage answer = request(cmdDatas);
        // Response callbacks receive the raw answer data even when the printer refused the
        // command.
        if (answer != null && printerCallback instanceof IActionWithResponseCallback) {
            ((IActionWithResponseCallback) printerCallback).onResponse(answer.data);
        }
        // Only a single-byte answer can count as a refusal; longer answers are treated as data and
        // always report Success.
        boolean refused = answer == null || answer.data.length == 1 && !isOk(answer); // 结果为一个字节，0 表示成功
        progress(printerCallback, refused ? GeneralProgress.Failed : GeneralProgress.Success, answer);
        // The return value only says whether an answer arrived; a refused command still returns
        // true.
        return answer != null;
    }

    // ------------------------------------------------------------------ 打印

    /**
     * 取消还没开始的连接和所有未处理的打印任务；正在打印的任务在当前页之后停止。
     */
    @Override
    public void cancel() {
        // Only bumps the generation. Queued tasks compare it when they start, and printData
        // compares it again before each page.
        cancelGeneration.incrementAndGet();
    }

    @Override
    public void cancel(int pageKey) {
        if (pageKey == CANCEL_DISCOVERY) {
            stopDiscovery();
        } else if (pendingKeys.contains(pageKey)) {
            // Only keys of queued or running jobs are marked, so cancelling an unknown or finished
            // key leaves nothing behind.
            cancelledKeys.add(pageKey);
        }
    }

    @Override
    public int generatePageKey() {
        // incrementAndGet makes the first key 1.
        return pageKeys.incrementAndGet();
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle printParam) {
        return print(bitmap, printParam, null);
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle printParam, IActionCallback printerCallback) {
        return submit(bitmap, printParam, printerCallback);
    }

    @Override
    public boolean print(PrintDocument doc, Bundle printParam) {
        return print(doc, printParam, null);
    }

    @Override
    public boolean print(PrintDocument doc, Bundle printParam, IActionCallback printerCallback) {
        return submit(doc, printParam, printerCallback);
    }

    @Override
    public boolean print(PrintTemplate label, Bundle printParam) {
        return print(label, printParam, null);
    }

    @Override
    public boolean print(PrintTemplate label, Bundle printParam, IActionCallback printerCallback) {
        return submit(label, printParam, printerCallback);
    }

    /**
     * 把打印对象加入打印队列：份数取自 PRINT_COPIES，页面代码取自 PAGE_KEY（没有时生成一个）。
     * 打印的是此刻的页面和参数；没有页面的文档不加入队列。
     */
    private boolean submit(Object printObj, Bundle printParam, final IActionCallback cb) {
        PrinterInfo pi = info;
        // Pages are collected now on the caller's thread, at the connected printer's resolution or
        // 203 dpi when it reports none. A document's page list is copied, so pages added later are
        // not printed.
        final List<Bitmap> pages = printObj == null || !isConnected() || pi == null ? null : pagesOf(printObj, pi.deviceDPI > 0 ? pi.deviceDPI : 203);
        if (pages == null || pages.isEmpty()) {
            progress(cb, GeneralProgress.Failed, null);
            return false;
        }
        // The parameters are copied, so later changes by the caller do not affect the queued job.
        Bundle params = printParam == null ? new Bundle() : new Bundle(printParam);
        int pageKey = intParam(params, PrintParamName.PAGE_KEY, 0);
        // Copies below 1 become 1, and a missing or zero PAGE_KEY gets a freshly generated key.
        final PrintData data = new PrintData(printObj, params, Math.max(1, intParam(params, PrintParamName.PRINT_COPIES, 1)),
                pageKey != 0 ? pageKey : generatePageKey());
        final int generation = cancelGeneration.get();
        // Added before queuing, so cancel(pageKey) is accepted while the job waits behind others.
        pendingKeys.add(data.pageKey);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                PrintFailReason reason = printData(data, pages, generation);
                // Integer.valueOf selects List.remove(Object); a plain int would remove by index.
                pendingKeys.remove(Integer.valueOf(data.pageKey));
                // Clears a cancel mark that arrived after the last page check, so it cannot affect
                // a later job with the same key.
                cancelledKeys.remove(data.pageKey);
                if (reason == PrintFailReason.OK) {
                    printProgress(data, PrintProgress.Success, null);
                    progress(cb, GeneralProgress.Success, data);
                } else {
                    printProgress(data, PrintProgress.Failed, reason);
                    progress(cb, reason == PrintFailReason.Cancelled ? GeneralProgress.Cancelled : GeneralProgress.Failed, reason);
                }
            }
        });
        return true;
    }

    private PrintFailReason printData(PrintData data, List<Bitmap> pages, int generation) {
        // A job cancelled while queued fails without touching the printer; the remove also
        // consumes the mark.
        if (cancelledKeys.remove(data.pageKey) || generation != cancelGeneration.get()) {
            return PrintFailReason.Cancelled;
        }
        PrinterInfo pi = info;
        // The printer may have disconnected between submit and the moment the worker reaches this
        // job.
        if (!isConnected() || pi == null) {
            return PrintFailReason.Disconnected;
        }
        printProgress(data, PrintProgress.Connected, null);
        Bundle params = data.printParam;
        int dpi = pi.deviceDPI > 0 ? pi.deviceDPI : 203;
        String[] keys = {PrintParamName.PRINT_DENSITY, PrintParamName.PRINT_SPEED, PrintParamName.GAP_TYPE};
        int[] commands = {DataPackage.CMD_DARKNESS, DataPackage.CMD_SPEED, DataPackage.CMD_GAP_TYPE};
        // Per-job settings are sent only for keys present in the print parameters. Any answer,
        // even a refusal, lets printing continue; no answer ends the job with Timeout.
        for (int i = 0; i < keys.length; i++) {
            if (params.containsKey(keys[i]) && request(setting(commands[i], intParam(params, keys[i], 0))) == null) {
                return PrintFailReason.Timeout;
            }
        }
        // 间隙长度以 0.01毫米发送，与 IDzPrinter.Factory.setPrintPageGapLength 相同
        int gap = intParam(params, PrintParamName.GAP_LENGTH_01MM, 0) + Math.round(intParam(params, PrintParamName.GAP_LENGTH_PX, 0) * 2540f / dpi);
        // The gap is sent in 0.01 mm: the 0.01 mm value plus pixels converted at the printer dpi.
        // For example, 16 px at 203 dpi adds round(16 × 2540 / 203) = 200. It is sent only when
        // either gap key is present.
        if (params.containsKey(PrintParamName.GAP_LENGTH_01MM) || params.containsKey(PrintParamName.GAP_LENGTH_PX)) {
            if (request(setting(DataPackage.CMD_GAP_LENGTH, gap)) == null) {
                return PrintFailReason.Timeout;
            }
        }
        // Copies are the outer loop: two copies of pages A and B print A, B, A, B.
        for (int copy = 0; copy < data.printCopy; copy++) {
            for (Bitmap page : pages) {
                // Checked before every page, so cancel stops the job at a page boundary after the
                // page being sent is finished.
                if (generation != cancelGeneration.get() || cancelledKeys.remove(data.pageKey)) {
                    return PrintFailReason.Cancelled;
                }
                printProgress(data, PrintProgress.StartCopy, copy);
                // Pages from other sources get drawnDpi 0, which toRows treats as no scaling
                // unless PRINT_DPI is given.
                int drawnDpi = data.printObj instanceof IAtBitmap ? page.getDensity() : 0; // 应用自己的位图和文档按原样的点打印
                // The page is converted to rows anew for every copy.
                PrintFailReason reason = printPage(data, toRows(page, params, dpi, pi.deviceWidth, drawnDpi), copy);
                if (reason != PrintFailReason.OK) {
                    return reason;
                }
            }
        }
        return PrintFailReason.OK;
    }

    private List<Bitmap> pagesOf(Object printObj, int dpi) {
        if (printObj instanceof Bitmap) {
            // A single bitmap is printed as given, without copying.
            return Collections.singletonList((Bitmap) printObj);
        }
        if (printObj instanceof PrintDocument) {
            // A null page list becomes empty, which makes submit fail.
            List<Bitmap> pages = ((PrintDocument) printObj).getPages();
            return pages == null ? Collections.<Bitmap>emptyList() : new ArrayList<Bitmap>(pages);
        }
        // 模板按打印机的分辨率渲染：0.01毫米的坐标缩放到点
        PrintTemplate template = (PrintTemplate) printObj;
        // Converts 0.01 mm to dots: a 5000-unit template at 203 dpi becomes round(5000 × 203 /
        // 2540) = 400 dots wide. Each side is at least one pixel.
        float scale = dpi / 2540f;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(template.getWidth() * scale)),
                Math.max(1, Math.round(template.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // With the canvas scaled, the template draws in 0.01 mm units.
        canvas.scale(scale, scale);
        template.draw(canvas);
        return Collections.singletonList(bitmap);
    }

    /**
     * 把页面转换为打印机宽度的 1位点阵行（1 为黑）：先从绘制时的分辨率 drawnDpi（打印参数 PRINT_DPI 优先）缩放到打印机分辨率、按 PRINT_DIRECTION 旋转、
     * 按 HOR_FLIP 水平翻转，再按 IMAGE_THRESHOLD（默认 128）取黑白、按 ANTI_COLOR 反色；
     * 四周加上边距，按 PRINT_ALIGNMENT（默认居中）在打印宽度内对齐，最后按偏移量移动。
     */
    private byte[][] toRows(Bitmap page, Bundle params, int dpi, int deviceWidth, int drawnDpi) {
        Matrix matrix = new Matrix();
        // PRINT_DPI in the print parameters overrides the page's own density; when both are 0 the
        // scale stays 1.
        int pageDpi = intParam(params, PrintParamName.PRINT_DPI, drawnDpi);
        // For example, a page drawn at 300 dpi and printed on a 203 dpi printer is scaled by 203 /
        // 300 ≈ 0.68.
        float scale = pageDpi > 0 ? (float) dpi / pageDpi : 1f;
        // A negative x scale mirrors the page horizontally; rotation is applied after scaling and
        // mirroring.
        matrix.postScale(intParam(params, PrintParamName.HOR_FLIP, 0) != 0 ? -scale : scale, scale);
        matrix.postRotate(intParam(params, PrintParamName.PRINT_DIRECTION, 0));
        // Bitmap.createBitmap sizes the result to the transformed bounds, so mirroring and
        // rotation do not push pixels to negative coordinates. An identity matrix reuses the page
        // without copying.
        Bitmap src = matrix.isIdentity() ? page : Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), matrix, false);
        int threshold = intParam(params, PrintParamName.IMAGE_THRESHOLD, 128);
        boolean antiColor = intParam(params, PrintParamName.ANTI_COLOR, 0) != 0;

        int left = length(params, PrintParamName.LEFT_MARGIN_01MM, PrintParamName.LEFT_MARGIN_PX, dpi);
        int right = length(params, PrintParamName.RIGHT_MARGIN_01MM, PrintParamName.RIGHT_MARGIN_PX, dpi);
        int top = length(params, PrintParamName.TOP_MARGIN_01MM, PrintParamName.TOP_MARGIN_PX, dpi);
        int bottom = length(params, PrintParamName.BOTTOM_MARGIN_01MM, PrintParamName.BOTTOM_MARGIN_PX, dpi);
        // Without a device width, the row width is the image plus the left and right margins, so
        // alignment has no free space to use.
        int width = deviceWidth > 0 ? deviceWidth : src.getWidth() + left + right;
        int alignment = intParam(params, PrintParamName.PRINT_ALIGNMENT, PrintParamValue.PRINT_ALIGNMENT_CENTER);
        // Free space can be negative when the image is wider than the printer. Centring then
        // shifts the image left, and the column check below crops both sides.
        int free = width - (src.getWidth() + left + right);
        // LEFT is tested before CENTER, and anything else aligns right. With width 384, a 300-dot
        // image and no margins, free is 84, so centring gives x0 = 42 and right alignment gives x0
        // = 84.
        int x0 = left + length(params, PrintParamName.HORIZONTAL_OFFSET_01MM, PrintParamName.HORIZONTAL_OFFSET_PX, dpi)
                + ((alignment & PrintParamValue.PRINT_ALIGNMENT_LEFT) != 0 ? 0
                : (alignment & PrintParamValue.PRINT_ALIGNMENT_CENTER) != 0 ? free / 2 : free);
        // The vertical offset moves the image within the rows; rows pushed outside are dropped.
        int y0 = top + length(params, PrintParamName.VERTICAL_OFFSET_01MM, PrintParamName.VERTICAL_OFFSET_PX, dpi);

        // Rows pack 8 dots per byte, rounded up: 384 dots give 48 bytes and 385 give 49. At least
        // one row exists, even for an empty page.
        byte[][] rows = new byte[Math.max(1, top + src.getHeight() + bottom)][(width + 7) / 8];
        int[] pixels = new int[src.getWidth()];
        for (int y = 0; y < src.getHeight(); y++) {
            int row = y0 + y;
            if (row < 0 || row >= rows.length) {
                continue;
            }
            // One source row is read at a time, so the pixel buffer holds a single row.
            src.getPixels(pixels, 0, src.getWidth(), 0, y, src.getWidth(), 1);
            for (int x = 0; x < pixels.length; x++) {
                int c = pixels[x];
                // A pixel is black when its alpha is at least 128 and its luma (0.299 R + 0.587 G
                // + 0.114 B) is below the threshold. With the default 128, grey 127 is black and
                // 128 is white. Transparent pixels are white before inversion.
                boolean black = Color.alpha(c) >= 128 && (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < threshold;
                int col = x0 + x;
                // ANTI_COLOR flips the decision, and columns outside the row width are cropped.
                if (black != antiColor && col >= 0 && col < width) {
                    // The leftmost dot is the high bit: column 10 sets mask 0x20 in byte 1.
                    rows[row][col >> 3] |= 0x80 >>> (col & 7);
                }
            }
        }
        return rows;
    }

    /**
     * 发送一页点阵，等待打印机对这一页的结果。
     */
    private PrintFailReason printPage(PrintData data, byte[][] rows, int copy) {
        // All rows share one length, so the first row gives the byte width; toRows always returns
        // at least one row.
        int bytesPerRow = rows[0].length;
        // The page header carries the width in dots, a multiple of 8, and the row count.
        if (!send(new CommandBuilder((byte) DataPackage.CMD_PAGE_START).add(bytesPerRow * 8).add(rows.length).build())) {
            return PrintFailReason.Disconnected;
        }
        // Each data packet carries at most 24 rows and no more than fit in the payload after two
        // reserved bytes. When one row alone is too wide, one row per packet is still sent.
        int rowsPerPacket = Math.max(1, Math.min(ROWS_PER_PACKET, (DataPackage.MAX_DATA - 2) / bytesPerRow));
        for (int first = 0; first < rows.length; first += rowsPerPacket) {
            // Each packet is tagged with the index of its first row.
            CommandBuilder builder = new CommandBuilder((byte) DataPackage.CMD_PAGE_DATA).add(first);
            for (int y = first; y < Math.min(rows.length, first + rowsPerPacket); y++) {
                builder.add(rows[y], 0, bytesPerRow);
            }
            if (!send(builder.build())) {
                return PrintFailReason.Disconnected;
            }
        }
        DataChannel ch = channel;
        if (ch == null) {
            return PrintFailReason.Disconnected;
        }
        // The listener for the page result is attached before PAGE_END is sent, so a quick answer
        // is not lost.
        DataHandler.Request request = new DataHandler.Request(DataPackage.CMD_PAGE_END | DataPackage.ANSWER);
        ch.addListener(request);
        if (!send(new CommandBuilder((byte) DataPackage.CMD_PAGE_END).build())) {
            return PrintFailReason.Disconnected;
        }
        printProgress(data, PrintProgress.DataEnded, copy);
        // The page result gets five times the usual answer wait, 15000 ms.
        DataPackage answer = request.waitAnswer(ANSWER_TIMEOUT * 5);
        if (answer == null) {
            // A missing answer is Timeout while still connected, otherwise Disconnected.
            return isConnected() ? PrintFailReason.Timeout : PrintFailReason.Disconnected;
        }
        PrintFailReason[] reasons = PrintFailReason.values();
        int value = answer.getValue();
        // The answer value is used as an index into PrintFailReason's constants; values outside
        // that range map to Other.
        return value >= 0 && value < reasons.length ? reasons[value] : PrintFailReason.Other;
    }

    /**
     * 设置命令：与 IDzPrinter.Factory 相同，值超过 0x3FFF时按 22位的三字节形式发送。
     */
    private static byte[] setting(int command, int value) {
        // Values above 0x3FFF use three bytes with the top two bits of the first byte set: 20000
        // (0x4E20) is sent as C0 4E 20. Larger values are capped at 0x3FFFFF.
        if (value > 0x3FFF) {
            value = Math.min(value, 0x3FFFFF);
            return new CommandBuilder((byte) command, new byte[] {(byte) (0xC0 | (value >>> 16)), (byte) (value >>> 8), (byte) value}).build();
        }
        // Smaller values are passed to CommandBuilder as a short.
        return new CommandBuilder((byte) command, (short) value, true).build();
    }

    /**
     * 读取整数参数：接受数值、布尔值（true 为 1）和数字文字。
     */
    private static int intParam(Bundle params, String key, int defValue) {
        Object value = params == null ? null : params.get(key);
        // Numbers are truncated by intValue, so 2.9 reads as 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            // Text is trimmed and parsed, so " 12 " reads as 12; missing keys and unparsable text
            // give the default.
            return value == null ? defValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * 以 0.01毫米和以像素给出的同一长度之和，换算为点。
     */
    private static int length(Bundle params, String key01mm, String keyPx, int dpi) {
        // Both parts are added: 500 (5 mm) plus 4 px at 203 dpi gives 4 + round(500 × 203 / 2540)
        // = 4 + 40 = 44 dots.
        return intParam(params, keyPx, 0) + Math.round(intParam(params, key01mm, 0) * dpi / 2540f);
    }

    // ------------------------------------------------------------------ 参数、数据包、固件

    @Override
    public boolean upgrade(String firmwareFile) {
        return upgrade(firmwareFile, null);
    }

    /**
     * 按块发送固件文件；进度以 Info 报告已发送的百分比。
     */
    @Override
    public boolean upgrade(String firmwareFile, IActionCallback printerCallback) {
        // The whole file is read into memory; an unreadable file or a missing connection fails
        // before anything is sent.
        byte[] firmware = readFile(firmwareFile);
        if (firmware == null || !isConnected()) {
            progress(printerCallback, GeneralProgress.Failed, firmwareFile);
            return false;
        }
        progress(printerCallback, GeneralProgress.Start, firmwareFile);
        // Runs on the caller's thread. Each block carries its offset and the total length and must
        // be answered with OK before the next block is sent.
        for (int offset = 0; offset < firmware.length; offset += BLOCK_SIZE) {
            int length = Math.min(BLOCK_SIZE, firmware.length - offset);
            if (!isOk(request(new CommandBuilder((byte) DataPackage.CMD_FIRMWARE).addInt(offset).addInt(firmware.length)
                    .add(firmware, offset, length).build()))) {
                progress(printerCallback, GeneralProgress.Failed, firmwareFile);
                return false;
            }
            // Progress counts bytes sent: a 10000-byte file reports 40, 81 and then 100. An empty
            // file sends nothing and reports Success.
            progress(printerCallback, GeneralProgress.Info, (offset + length) * 100 / firmware.length);
        }
        progress(printerCallback, GeneralProgress.Success, firmwareFile);
        return true;
    }

    private static byte[] readFile(String fileName) {
        try {
            // Any read error, including a missing file, yields null.
            return fileName == null ? null : java.nio.file.Files.readAllBytes(new File(fileName).toPath());
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public PrinterParam getPrinterParam() {
        // Like getPrinterInfo, hidden until the connection is published, although open fills param
        // earlier.
        return isConnected() ? param : null;
    }

    /**
     * 从打印机重新读取参数（结合打印机信息）；参数有变化时通知 onPrinterParamChanged。
     */
    @Override
    public boolean refreshPrinterParam() {
        PrinterInfo pi = info;
        // Needs info, because the parameters combine info fields with values read from the answer;
        // before queryInfo this fails.
        DataPackage p = pi == null ? null : request(new CommandBuilder((byte) DataPackage.CMD_PRINTER_PARAM).build());
        if (p == null) {
            return false;
        }
        // The reads follow the answer's layout in order, interleaved with info fields in
        // constructor order.
        PrinterParam newParam = new PrinterParam(pi.deviceType, pi.deviceName, pi.deviceVersion, pi.softwareVersion, pi.deviceAddress,
                pi.deviceAddrType, p.readNumber(), p.readNumber(), p.readNumber(), p.readNumber(), p.readNumber(), p.readNumber(),
                p.readNumber(), p.readNumber(), p.readInt(), p.readNumber(), p.readNumber(), p.readNumber(), p.readNumbers(),
                p.readNumbers(), p.readNumbers(), pi.manufacturer, pi.seriesName, pi.devIntName, pi.peripheralFlags, pi.hardwareFlags,
                pi.softwareFlags, p.readInt(), p.readInt());
        newParam.mcuId = pi.mcuId;
        PrinterParam oldParam = param;
        param = newParam;
        IDzPrinterCallback2 cb = callback2();
        // Nothing is reported on the first read after connecting, because close() cleared param
        // and oldParam is null.
        if (cb != null && oldParam != null && !oldParam.equals(newParam)) {
            cb.onPrinterParamChanged(address, oldParam, newParam);
        }
        return true;
    }

    /**
     * 当前连接的打印机由其 MAC地址表示的能力（打印宽度等），没有连接时返回 null。
     */
    @Override
    public BluetoothUtil.ParseResult getPrinterCapability() {
        PrinterAddress current = address;
        BluetoothUtil.ParseResult result = new BluetoothUtil.ParseResult();
        // The capability is parsed from the address alone, without asking the printer.
        if (!isConnected() || BluetoothUtil.parseMac(current.macAddress, result) == BluetoothUtil.ParseStatus.Invalid) {
            return null;
        }
        return result;
    }

    @Override
    public boolean setPrinterParam(Bundle params) {
        return setPrinterParam(params, null);
    }

    /**
     * 依次发送 params 中给出的设置（PrinterParamName 的浓度、速度、间隙类型与长度、电机模式、自动关机、语言），
     * 然后刷新打印机参数。
     */
    @Override
    public boolean setPrinterParam(Bundle params, IActionCallback cb) {
        IDzPrinterCallback2 cb2 = callback2();
        if (params == null || !isConnected()) {
            progress(cb, GeneralProgress.Failed, null);
            return false;
        }
        if (cb2 != null) {
            cb2.onSetParamProgress(address, GeneralProgress.Start);
        }
        progress(cb, GeneralProgress.Start, params);
        String[] keys = {PrinterParamName.PRINT_DENSITY, PrinterParamName.PRINT_SPEED, PrinterParamName.GAP_TYPE, PrinterParamName.GAP_LENGTH_01MM,
                PrinterParamName.MOTOR_MODE, PrinterParamName.AUTO_POWEROFF, PrinterParamName.LANGUAGE};
        int[] commands = {DataPackage.CMD_DARKNESS, DataPackage.CMD_SPEED, DataPackage.CMD_GAP_TYPE, DataPackage.CMD_GAP_LENGTH,
                DataPackage.CMD_MOTOR_MODE, DataPackage.CMD_AUTO_POWEROFF, DataPackage.CMD_LANGUAGE};
        boolean ok = true;
        // Settings go out in this fixed order, not the bundle's order. The first setting not
        // answered with OK stops the rest and skips the refresh.
        for (int i = 0; i < keys.length && ok; i++) {
            if (params.containsKey(keys[i])) {
                ok = isOk(request(setting(commands[i], intParam(params, keys[i], 0))));
            }
        }
        // Parameters are re-read, so getPrinterParam reflects the change and onPrinterParamChanged
        // fires if it differs.
        ok = ok && refreshPrinterParam();
        GeneralProgress result = ok ? GeneralProgress.Success : GeneralProgress.Failed;
        // Both the extended callback and the action callback receive the final result.
        if (cb2 != null) {
            cb2.onSetParamProgress(address, result);
        }
        progress(cb, result, params);
        return ok;
    }

    @Override
    public boolean sendDataPackage(DataPackages.Group data) {
        return sendDataPackage(data, null);
    }

    /**
     * 依次发送组内的每个数据包，每包按块发送。
     */
    @Override
    public boolean sendDataPackage(DataPackages.Group data, IActionCallback cb) {
        IDzPrinterCallback2 cb2 = callback2();
        boolean ok = data != null && isConnected();
        if (ok && cb2 != null) {
            cb2.onSendDataProgress(data, GeneralProgress.Start);
        }
        progress(cb, ok ? GeneralProgress.Start : GeneralProgress.Failed, data);
        if (!ok) {
            return false;
        }
        int count = data.packages.size();
        for (int index = 0; index < count && ok; index++) {
            byte[] bytes = data.packages.get(index);
            // An empty package still sends one request with no payload: offset 0 passes the loop
            // test, length is 0, and the break ends the loop. A 10000-byte package goes out at
            // offsets 0, 4096 and 8192.
            for (int offset = 0; ok && (offset < bytes.length || offset == 0); offset += BLOCK_SIZE) {
                int length = Math.min(BLOCK_SIZE, bytes.length - offset);
                // Each block names the group type, package index, package count, offset and total
                // size; any answer other than OK stops the whole transfer.
                ok = isOk(request(new CommandBuilder((byte) DataPackage.CMD_DATA_PACKAGE).add(data.type).add(index).add(count)
                        .addInt(offset).addInt(bytes.length).add(bytes, offset, length).build()));
                if (length <= 0) {
                    break;
                }
            }
        }
        GeneralProgress result = ok ? GeneralProgress.Success : GeneralProgress.Failed;
        if (cb2 != null) {
            cb2.onSendDataProgress(data, result);
        }
        progress(cb, result, data);
        return ok;
    }

    @Override
    public boolean bond(String address) {
        return bond(address, null);
    }

    /**
     * 与指定地址的蓝牙设备配对，配对请求时使用给出的 PIN；进度经 onBondProgress 和 onProgressInfo 报告。
     */
    @Override
    public boolean bond(final String address, final String pin) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Malformed addresses are rejected before getRemoteDevice, which throws on them.
        if (adapter == null || context == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        final PrinterAddress target = BluetoothUtil.toPrinterAddress(device);
        // An already bonded device reports Success at once, without registering a receiver.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            bondProgress(target, GeneralProgress.Success);
            return true;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other devices are ignored, because the receiver sees every bond
                // change.
                if (!device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    return;
                }
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    // The PIN is supplied only when one was given; without it the request is left
                    // to the system.
                    if (pin != null) {
                        device.setPin(pin.getBytes());
                    }
                    return;
                }
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // The receiver stays registered until bonding leaves the BONDING state, then
                // unregisters itself and reports the outcome.
                if (bondState != BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(this);
                    bondProgress(target, bondState == BluetoothDevice.BOND_BONDED ? GeneralProgress.Success : GeneralProgress.Failed);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(receiver, filter);
        // If bonding cannot start, the receiver is removed at once and Failed is reported.
        if (!device.createBond()) {
            context.unregisterReceiver(receiver);
            bondProgress(target, GeneralProgress.Failed);
            return false;
        }
        bondProgress(target, GeneralProgress.Start);
        return true;
    }

    private void bondProgress(PrinterAddress target, GeneralProgress progress) {
        IDzPrinterCallback cb = callback;
        if (cb != null) {
            // Start maps to DeviceBonding, Success to DeviceBonded, and any other progress to
            // DeviceUnbonded.
            cb.onProgressInfo(progress == GeneralProgress.Start ? ProgressInfo.DeviceBonding
                    : progress == GeneralProgress.Success ? ProgressInfo.DeviceBonded : ProgressInfo.DeviceUnbonded, target);
        }
        IDzPrinterCallback2 cb2 = callback2();
        if (cb2 != null) {
            cb2.onBondProgress(target, progress);
        }
    }

    /**
     * 由 NFC标签上的打印机信息连接打印机。
     */
    @Override
    public boolean onNfcDiscovery(Intent intent) {
        PrinterInfo tagInfo = PrinterInfo.valueOf(intent);
        // Uses the asynchronous connect, so true only means a connect to the tag's printer was
        // queued.
        return tagInfo != null && connect(tagInfo.getPrinterAddress());
    }
}
