/*
 * Keeps one BLE GATT link to a printer and turns it into a byte channel. connect() opens the gatt,
 * and GattCallback posts each Bluetooth callback to the state machine's handler as a numbered
 * event. From there onStateEvent walks the link through service discovery, two Device Information
 * reads, descriptor writes and MTU negotiation, and then a DataHandler parses incoming
 * notifications. write() holds one pending buffer and at most one queued buffer, and the write
 * states send them in packageMtu-sized chunks with a pacing delay between chunks. Every callback
 * and posted task checks isCurrentGatt, so events from a closed link are dropped.
 */
package com.syrovia.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.Hex;
import com.syrovia.common.Logger;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * MissingPermission is suppressed for the whole class, and none of the Bluetooth calls below
 * checks permissions itself, so the app must already hold the Bluetooth permissions before
 * connect() is called.
 */
@SuppressLint("MissingPermission")
public abstract class DataChannelBLE extends StateMachine implements DataChannel, DataChannel.Writable, DataChannel.Configurable {
    /**
     * One logger is shared by all instances. Verbose level logs every write-complete and
     * notification callback, and debug level logs each chunk that is sent.
     */
    public static final Logger log2 = Logger.getLogger("Printer.DataChannelBLE");

    /**
     * Holds the MTU last passed to requestMtu; onMtuChanged uses it as the upper bound when it
     * sizes chunks, and connect() resets it.
     */
    protected int mtu = 23;// 默认MTU
    /**
     * This is the number of payload bytes sent per writeCharacteristic call; onMtuChanged sets it
     * to min(granted, requested) minus 3.
     */
    protected int packageMtu = 20;// 默认一个数据包的长度
    /**
     * This delay is passed to scheduleFirst after each successful chunk, before the next chunk
     * goes out. The MTU state sets it from retryDelays when it exits.
     */
    protected int retryDelay = 5;// 默认发送间隔

    /**
     * These are the MTUs tried in order when no device-specific list applies; the entry at the
     * same index in defaultRetryDelays is the pacing delay for that MTU.
     */
    private static int[] defaultMtus = new int[]{183, 153, 123, 63, 23};
    private static int[] defaultRetryDelays = new int[]{15, 15, 15, 15, 5};
    /**
     * Both arrays exist only while the MTU state is active; its exit handler nulls them after it
     * copies the chosen delay.
     */
    private int[] mtuCandidates;// 依次尝试的MTU
    private int[] retryDelays;
    /**
     * This is parsed from the cached 2A28 string once per connection. Its serialNumber is matched
     * as a service UUID prefix, and pageHeight and density become the first MTU candidate and its
     * delay.
     */
    private DeviceInfo.FactoryInfo deviceInfo;

    /**
     * This is the standard Client Characteristic Configuration descriptor; it is written first so
     * that the printer starts sending notifications.
     */
    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    @Override
    public final String getDeviceAddress() {
        // The lock is the same one that connect() and close() hold while they swap device and
        // gatt, so the address always belongs to a consistent pair.
        synchronized (this) {
            return BluetoothUtil.getAddress(device);
        }
    }

    @Override
    public final boolean supportsFeature(IDzPrinter2.PrinterParam param) {
        // Only bit 0 of attributeFlags is tested; for example, 0x03 gives true and 0x02 gives
        // false.
        return (param.attributeFlags & 1) != 0;
    }

    @Override
    public final boolean isOldFirmware(IDzPrinter2.PrinterParam param) {
        // compareVersion is applied to softwareVersion and a fixed version string, and the
        // firmware counts as old only when its version sorts below that string.
        return StringUtils.compareVersion(param.softwareVersion, "20230704") < 0;
    }

    public DataChannelBLE(Context context) {
        super("DzPrinter.DataChannelBLE");

        // A null context falls back to the application context, which connectGatt needs later.
        this.context = context != null ? context : DzApplication.getContext();
        // Entering the idle state calls close(), which does nothing here because gatt is still
        // null.
        setState(16777216);
    }

    // 设置解析器的监听
    @Override
    public final void addListener(DataHandler.Listener listener) {
        // Outside a connection there is no parser and nothing to answer, so the listener is dropped.
        synchronized (this) {
            if (packetParser != null) {
                // The parser is created fresh each time the connected state is entered, so
                // listeners added during one connection are gone after a reconnect.
                packetParser.addRequest(listener);
            }
        }
    }

    /**
     * The state is read from the two buffers without taking the lock: Idle when nothing is
     * pending, Busy when one buffer is being sent, and Full when a second buffer is queued and
     * write() would refuse a third.
     */
    @Override
    public final int getChannelState() {
        if (pendingData == null) {
            return DataChannel.Writable.State.STATE_Idle;
        } else if (this.queuedData == null) {
            return DataChannel.Writable.State.STATE_Busy;
        } else {
            return DataChannel.Writable.State.STATE_Full;
        }
    }

    /**
     * A true result only means connectGatt started; the real outcome arrives later through the
     * callbacks and the timeouts of the connecting states.
     */
    public final boolean connect(final BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (!DzApplication.hasBluetoothLe()) {
            return false;
        }

        try {
            ensureHandler();
            // Any earlier link is closed first. The idle reset that close() posts is then skipped,
            // because the new gatt stored below makes isCurrentGatt(null) false.
            close();

            // The connecting state is set before connectGatt, so its 10-second timeout is running
            // when the first connection-state event arrives.
            setState(269484032);
            final BluetoothGatt gatt;
            // autoConnect is false in every branch. API 26+ pins the LE transport and the 1M PHY,
            // API 23+ pins only the LE transport, and older versions let the stack choose.
            if (Build.VERSION.SDK_INT >= 26) {
                gatt = device.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
            } else if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, new GattCallback());
            }

            if (gatt == null) {
                setState(16777216);
                return false;
            }
            // Assigned before connect returns, so close() finds the new gatt and its callbacks pass
            // isCurrentGatt.
            synchronized (this) {
                this.device = device;
                this.gatt = gatt;

                mtu = 23;// 默认MTU
                packageMtu = 20;// 默认一个数据包的长度
                retryDelay = 5;// 默认发送间隔
                // Clearing deviceInfo makes the descriptor step parse 2A28 again for the new
                // device.
                deviceInfo = null;
            }
            return true;
        } catch (Throwable t) {
            // Any exception from the Bluetooth stack is printed, and connect() then reports false.
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public final void close() {
        if (this.gatt != null) {
            BluetoothGatt gatt = this.gatt;
            // The fields are cleared under the lock before gatt.close(), so every callback or
            // posted task of the old gatt fails isCurrentGatt from this point on.
            synchronized (this) {
                device = null;
                this.gatt = null;
                writeCharacteristic = null;
                notifyCharacteristic = null;
            }
            try {
                gatt.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // The idle reset runs later on the handler instead of inside close(), which is itself
            // called from the idle state's enter handler.
            post(new Runnable() {
                @Override
                public final void run() {
                    // A connect() made since then has set its own state.
                    if (isCurrentGatt(null)) {
                        setState(16777216);
                    }
                }
            });
        }
    }

    @Override
    public final boolean write(byte[] bytes, int offset, int length, boolean needResponse) {
        // Null, empty or negative lengths are rejected; the offset argument is never read.
        if (bytes == null || length <= 0) {
            return false;
        }
        // 数据总是从头开始发送
        if (length > bytes.length) {
            return false;
        }
        // A parser exists only while the connected state is active, so this rejects writes during
        // connecting and after close.
        if (!hasPacketParser()) {
            return false;
        }

        // A second write while one is in flight is queued, and a third is refused until the first
        // finishes.
        if (pendingData != null) {
            if (this.queuedData != null) {
                return false;
            }
            // The caller's array is kept by reference, not copied, so it must stay unchanged until
            // onWriteResult reports this write.
            this.queuedData = bytes;
            this.queuedOffset = 0;
            this.queuedLength = length;
            this.queuedWithResponse = needResponse;

            if (log2.isInfoEnabled()) {
                log2.info("DataChannelBLE.write(" + length + ") is pending successfully");
            }
            return true;
        } else {
            this.pendingData = bytes;
            this.writeOffset = 0;
            this.remainingLength = length;
            this.withResponse = needResponse;

            // Event 513 is consumed only by the connected idle state (537919488), which moves to
            // the chunk-sending state. A 0 result means no state took it, so the buffer is dropped
            // and the write fails.
            if (dispatchEvent(513, 0, null) == 0) {
                pendingData = null;
                return false;
            }
            if (log2.isInfoEnabled()) {
                log2.info("DataChannelBLE.write(" + length + ") is submitted successfully");
            }
            return true;
        }
    }

    @Override
    public final boolean setFlowControl(boolean enable) {
        if (!hasPacketParser()) {
            return false;
        }
        // Event 514 with a nonzero flag moves the connected idle state into RSSI polling, and a
        // zero flag moves the polling state back to 537919744. The result is false when no state
        // consumed it.
        return dispatchEvent(514, enable ? 1 : 0, null) != 0;
    }

    /**
     * device and gatt are written only under the object lock and are both null whenever no link is
     * open.
     */
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    private Context context;
    /**
     * The write and notify characteristics are chosen in the descriptor step and cleared by
     * close().
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * This queue of descriptors is written one at a time, with the configuration descriptor first
     * when present; it is null outside the descriptor state.
     */
    private List<BluetoothGattDescriptor> pendingDescriptors;
    /**
     * Whether this is non-null is what write(), setFlowControl() and addListener() use to tell
     * that the link is ready.
     */
    private DataHandler packetParser;

    /**
     * The callbacks arrive on a Bluetooth thread. Each one drops events for a gatt that is no
     * longer current, then posts the work to the handler so that all state changes run on one
     * thread. The posted task checks the gatt again, because close() or connect() may run in
     * between.
     */
    public final class GattCallback extends BluetoothGattCallback {

        protected GattCallback() {
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isDebugEnabled()) {
                log2.debug("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (!isCurrentGatt(gatt)) {
                        return;
                    }

                    // Event 1 is sent only on GATT_SUCCESS. Any other status, and a successful
                    // disconnect, also reports Disconnected to the printer listener.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        dispatchEvent(1, newState, null);

                        if (newState != BluetoothGatt.STATE_DISCONNECTED) {
                            return;
                        }
                    }

                    setPrinterState(IDzPrinter.PrinterState.Disconnected);
                }
            });
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isDebugEnabled()) {
                log2.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
                log2.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getServices() + ", " + status + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (isCurrentGatt(gatt)) {
                        // Event 2 carries the discovery status, which the discovery state checks
                        // for GATT_SUCCESS.
                        dispatchEvent(2, status, null);
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isDebugEnabled()) {
                log2.debug("MyBluetoothGattCallback.onCharacteristicRead(" + gatt.getDevice() + ", " + status + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (isCurrentGatt(gatt)) {
                        // Only the status is passed on. The read value stays cached in the
                        // characteristic, where readStringCharacteristic picks it up later.
                        dispatchEvent(6, status, null);
                    }
                }
            });
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isDebugEnabled()) {
                log2.debug("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (isCurrentGatt(gatt)) {
                        // Event 3 tells the descriptor state to write the next queued descriptor;
                        // the status in arg is not checked there.
                        dispatchEvent(3, status, null);
                    }
                }
            });
        }

        @Override
        public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isDebugEnabled()) {
                log2.debug("MyBluetoothGattCallback.onMtuChanged(" + gatt.getDevice() + ", " + mtu + ", " + status + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (!isCurrentGatt(gatt)) {
                        return;
                    }

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The chunk is 3 bytes smaller than the smaller of the granted and
                        // requested MTU; for example, requesting 183 and being granted 247 gives
                        // 180, and a grant of 23 gives 20.
                        packageMtu = Math.min(mtu, DataChannelBLE.this.mtu) - 3;
                        if (log2.isDebugEnabled()) {
                            log2.debug("MyBluetoothGattCallback mPackageMTU is changed to " + packageMtu);
                        }
                        // An arg of 0 tells onConfigMtuEvent that the request succeeded, and 257
                        // makes it try the next candidate.
                        dispatchEvent(4, 0, Integer.valueOf(mtu));
                    } else {
                        dispatchEvent(4, 257, Integer.valueOf(mtu));
                    }
                }
            });
        }

        @Override
        public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isDebugEnabled()) {
                log2.debug("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (!isCurrentGatt(gatt)) {
                        return;
                    }

                    // The RSSI reading travels as the event object and the GATT status as arg.
                    dispatchEvent(5, status, Integer.valueOf(rssi));
                }
            });
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            if (log2.isVerboseEnabled()) {
                log2.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
            }

            post(new Runnable() {
                @Override
                public final void run() {
                    if (isCurrentGatt(gatt)) {
                        // Event 257 carries the write status: the waiting state paces the next
                        // chunk on success, and the sending state fails the write on any other
                        // status.
                        dispatchEvent(257, status, null);
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (!isCurrentGatt(gatt)) {
                return;
            }

            // The bytes are taken on the callback thread and carried in the posted task, and empty
            // notifications are dropped before posting.
            final byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                if (log2.isVerboseEnabled()) {
                    log2.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + value.length + ")");
                }
                post(new Runnable() {
                    @Override
                    public final void run() {
                        if (isCurrentGatt(gatt)) {
                            dispatchEvent(258, 0, value);
                        }
                    }
                });
            }
        }

    }

    // 事件 sEnterEvent: 进入状态；sExitEvent: 离开状态；sFirstState、sSecondState、sFourthState: 定时器到期
    @Override
    public final int onStateEvent(int state, int event, int arg, final Object obj) {
        // Returns 1 when the event is consumed and 0 otherwise; write() treats 0 as rejection.
        // Events below sEnterEvent come from GattCallback (1 connection, 2 discovery, 3 descriptor
        // write, 4 MTU, 5 RSSI, 6 read, 257 write, 258 notification), from write() (513) or from
        // setFlowControl() (514). As the handlers pair them, scheduleFirst expires as sFirstState,
        // scheduleSecond as sSecondState and scheduleFourth as sFourthState.
        switch (state) {
            case 16777216:
                // Every failure path and timeout ends here, so the link it leaves open is closed.
                if (event == sEnterEvent) {
                    close();
                }
                return 0;
            // This state reports Connecting and guards the whole connection with the fourth timer
            // for 10 seconds, separate from the first timer used by the step states below.
            case 268435456: {
                switch (event) {
                    case sEnterEvent:
                        setPrinterState(IDzPrinter.PrinterState.Connecting);
                        scheduleFourth(10000L);
                        break;
                    case sExitEvent:
                        cancelFourth();
                        break;
                    case sFourthState:
                        setState(16777216);
                        return 1;
                    default:
                        break;
                }
            }
            return 0;
            // The connecting state waits for the link to come up; see onConnectingEvent.
            case 269484032:
                return onConnectingEvent(event, arg);
            // After discoverServices, this state waits up to 10 seconds for event 2; success moves
            // on to the device-information reads, and any other status or the timeout goes back to
            // idle.
            case 270532608: {
                switch (event) {
                    case 2:
                        if (arg == BluetoothGatt.GATT_SUCCESS) {
                            setState(270598144);
                            return 1;
                        }
                        setState(16777216);
                        return 1;
                    case sEnterEvent:
                        setPrinterState(IDzPrinter.PrinterState.Connected2);
                        scheduleFirst(10000L);
                        break;
                    case sExitEvent:
                        cancelFirst();
                        break;
                    case sFirstState:
                        setState(16777216);
                        return 1;
                    default:
                        break;
                }
            }
            return 0;
            // The 2A24 read has the same outcome on every path: a read result, a 1-second timeout,
            // or a missing service or characteristic all move on to the 2A28 read, so this step
            // never fails the connection.
            case 270598144: {
                switch (event) {
                    case 6:
                    case sFirstState:
                        setState(270663680);
                        return 1;
                    case sEnterEvent: {
                        BluetoothGattService service = gatt.getService(UUID.fromString(toFullUuid("180A")));
                        if (service == null) {
                            setState(270663680);
                            return 1;
                        }
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toFullUuid("2A24")));
                        if (characteristic == null) {
                            setState(270663680);
                            return 1;
                        }
                        gatt.readCharacteristic(characteristic);
                        scheduleFirst(1000L);
                    }
                    break;
                    case sExitEvent:
                        cancelFirst();
                        break;
                    default:
                        break;
                }
            }
            return 0;
            // This reads 2A28 the same way. The read status is ignored, and the descriptor step
            // later takes the cached value.
            case 270663680: {
                switch (event) {
                    case 6:
                    case sFirstState:
                        setState(271581184);
                        return 1;
                    case sEnterEvent: {
                        BluetoothGattService service = gatt.getService(UUID.fromString(toFullUuid("180A")));
                        if (service == null) {
                            setState(271581184);
                            return 1;
                        }
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toFullUuid("2A28")));
                        if (characteristic == null) {
                            setState(271581184);
                            return 1;
                        }
                        gatt.readCharacteristic(characteristic);
                        scheduleFirst(1000L);
                    }
                    break;
                    case sExitEvent:
                        cancelFirst();
                        break;
                    default:
                        break;
                }
            }
            return 0;
            case 271581184:
                return onConfigDescriptorsEvent(event);
            case 272629760:
                return onConfigMtuEvent(event, arg);
            case 536870912:
                return onConnectedEvent(event, obj);
            // This state is the connected idle state, where a write starts chunk sending and a
            // nonzero 514 starts RSSI polling.
            case 537919488: {
                switch (event) {
                    case 513:
                        setState(538968320);
                        return 1;
                    case 514:
                        if (arg != 0) {
                            setState(537920512);
                        }
                        return 1;
                    default:
                        return 0;
                }
            }
            case 537920512:
                return onReadRssiEvent(event, arg, obj);
            // On entry an overall write timeout of remainingLength*3+3000 is armed; for example,
            // 1000 bytes gives 6000. On exit the pending and queued buffers are both cleared.
            case 538968064: {
                switch (event) {
                    case 257:
                        if (pendingData != null && arg != BluetoothGatt.GATT_SUCCESS) {
                            onWriteFinished(false);
                        }
                        return 1;
                    case sEnterEvent:
                        if (log2.isDebugEnabled()) {
                            // When two or more bytes remain, the byte after writeOffset is logged
                            // as the command.
                            log2.debug("mBluetoothGatt.writeCharacteristic() start " + remainingLength + (remainingLength >= 2 ? ", command " + ByteUtils.toHex(pendingData[this.writeOffset + 1]) : ""));
                        }
                        scheduleFourth(remainingLength * 3 + 3000);
                        break;
                    case sExitEvent:
                        if (log2.isDebugEnabled()) {
                            log2.debug("mBluetoothGatt.writeCharacteristic() finished.");
                        }
                        queuedData = null;
                        pendingData = null;
                        cancelFourth();
                        break;
                    case sFourthState:
                        onWriteFinished(false);
                        return 1;
                    default:
                        break;
                }
            }
            return 0;
            case 538968320:
                return onWriteDataEvent(event);
            // This state waits after each chunk. A successful 257 reschedules the first timer with
            // the pacing delay (at least 5 when withResponse is set) and returns 0. If no 257
            // arrives, the fallback of packageMtu*3+2000 sends the next chunk anyway; for example,
            // 180 gives 2540.
            case 538968576: {
                switch (event) {
                    case 257:
                        if (pendingData != null && arg == BluetoothGatt.GATT_SUCCESS) {
                            if (withResponse) {
                                scheduleFirst(Math.max(5, retryDelay));
                            } else {
                                scheduleFirst(retryDelay);
                            }
                        }
                        return 0;
                    case sEnterEvent:
                        scheduleFirst(packageMtu * 3 + 2000);
                        break;
                    case sExitEvent:
                        cancelFirst();
                        break;
                    case sFirstState:
                        setState(538968320);
                        return 1;
                    default:
                        break;
                }
            }
            return 0;
            default:
                return 0;
        }
    }

    /**
     * The parser's presence stands in for "connected"; the lock matches the one used when the
     * parser is created and dropped.
     */
    private boolean hasPacketParser() {
        synchronized (this) {
            return packetParser != null;
        }
    }

    /**
     * Passing null asks whether no link is open, which is how close()'s posted reset checks that
     * no connect() came after it.
     */
    protected final boolean isCurrentGatt(BluetoothGatt gatt) {
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * remainingLength and writeOffset track the pending buffer as chunks are sent. The queued*
     * fields hold the second buffer's parameters until the first one finishes.
     */
    private int remainingLength;
    private int writeOffset;
    private int queuedOffset;
    private byte[] pendingData;
    private boolean withResponse;
    private boolean queuedWithResponse;
    private int queuedLength;
    private byte[] queuedData;

    private void onWriteFinished(final boolean success) {
        // Only the pending buffer is cleared here; a queued buffer stays for onWriteDataEvent to
        // promote.
        pendingData = null;
        if (success) {
            log2.info("DataChannelBLE.writeFinished() success.");
        } else {
            log2.error("DataChannelBLE.writeFinished() failed.");
        }
        // The result is posted, so the listener runs after the current state handler returns.
        post(new Runnable() {
            @Override
            public final void run() {
                onWriteResult(success);
            }
        });
        // A failure sets 537919744, which ends the chunk loop.
        if (!success) {
            setState(537919744);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    private static String toFullUuid(String shortUuid) {
        // A four-character id is placed into the Bluetooth base UUID; for example, "180A" gives
        // "0000180A-0000-1000-8000-00805F9B34FB". Any other length is returned unchanged.
        if (StringUtils.isEmpty(shortUuid)) {
            return shortUuid;
        } else if (shortUuid.length() == 4) {
            return "0000" + shortUuid + "-0000-1000-8000-00805F9B34FB";
        } else {
            return shortUuid;
        }
    }

    /**
     * The id is upper-cased, and the four characters after "0000" are kept only when the base UUID
     * suffix matches; for example, "0000ffe0-0000-1000-8000-00805f9b34fb" gives "FFE0", while
     * vendor 128-bit UUIDs come back in full, upper-cased.
     */
    private static String toShortUuid(String longUuid) {// 以大写方式返回
        if (StringUtils.isEmpty(longUuid)) {
            return longUuid;
        }
        longUuid = StringUtils.toUpperCase(longUuid);
        if (longUuid.startsWith("0000") && longUuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
            longUuid = StringUtils.substring(longUuid, 4, 8);
        }
        return longUuid;
    }

    /**
     * This reads the value cached by an earlier readCharacteristic, with no radio request, and
     * returns null when the gatt, service or characteristic is missing.
     */
    private static String readStringCharacteristic(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        if (gatt == null || StringUtils.isEmpty(serviceUuid) || StringUtils.isEmpty(characteristicUuid)) {
            return null;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(toFullUuid(serviceUuid)));
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toFullUuid(characteristicUuid)));
        if (characteristic == null) {
            return null;
        }
        return characteristic.getStringValue(0);
    }

    /**
     * The first writable characteristic and the first notify-only (not indicate) characteristic
     * win, because each field is set only while still null. Inside service FFE0, only FFE1 may
     * become the write characteristic.
     */
    private void selectCharacteristics(BluetoothGattService service, List<BluetoothGattCharacteristic> characteristics) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (writeCharacteristic == null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)) {
                if ("FFE0".equalsIgnoreCase(toShortUuid(service.getUuid().toString()))) {
                    if ("FFE1".equalsIgnoreCase(toShortUuid(characteristic.getUuid().toString()))) {
                        writeCharacteristic = characteristic;
                    }
                } else {
                    writeCharacteristic = characteristic;
                }
            }

            if (notifyCharacteristic == null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0 && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                notifyCharacteristic = characteristic;
            }
        }
    }

    /**
     * This handles event 1 while connecting: once connected it asks for high connection priority
     * (API 21+) and starts discovery. A failed or throwing discoverServices goes back to idle.
     * Other newState values are consumed and left to the 10-second timeout.
     */
    private int onConnectingEvent(int event, int arg) {
        switch (event) {
            case 1:
                if (arg == BluetoothGatt.STATE_CONNECTED) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    try {
                        if (gatt.discoverServices()) {
                            setState(270532608);
                            return 1;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    setState(16777216);
                }
                return 1;
            case sEnterEvent:
                scheduleFirst(10000L);
                break;
            case sExitEvent:
                cancelFirst();
                break;
            case sFirstState:
                setState(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Entry picks the characteristics: a service whose UUID starts with deviceInfo.serialNumber is
     * tried first, then every other service is scanned. Short UUIDs from 1800 to 2AFF, FFC0 and
     * one listed vendor UUID are skipped; for example, 180A is skipped and FFE0 is scanned.
     * Without both characteristics the link goes back to idle.
     */
    private int onConfigDescriptorsEvent(int event) {
        switch (event) {
            case 3:
            case sSecondState: {
                // Each event 3 or second-timer expiry writes the next descriptor and re-arms the
                // 3-second guard. A descriptor that cannot be written is skipped after 10 ticks.
                // When the queue is empty the link moves to MTU setup on API 21+ or straight to
                // 537919744 otherwise.
                if (pendingDescriptors != null && !pendingDescriptors.isEmpty()) {
                    BluetoothGattDescriptor descriptor = pendingDescriptors.get(0);
                    pendingDescriptors.remove(0);
                    try {
                        // Every descriptor in the queue, not just the configuration descriptor, is
                        // written with ENABLE_NOTIFICATION_VALUE.
                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                && gatt.writeDescriptor(descriptor)) {
                            scheduleFirst(3000L);
                            return 1;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    scheduleSecond(10L);
                } else {
                    setState(Build.VERSION.SDK_INT >= 21 ? 272629760 : 537919744);
                }
            }
            return 1;
            case sEnterEvent: {
                // Parsed at most once per connection, from the 2A28 value cached two states earlier.
                if (deviceInfo == null) {
                    deviceInfo = DeviceInfo.FactoryInfo.parse(readStringCharacteristic(gatt, "180A", "2A28"));
                }

                List<BluetoothGattService> services = gatt.getServices();
                boolean successful = false;
                if (services != null && services.size() > 0 && gatt != null) {
                    if (deviceInfo != null && !StringUtils.isEmpty(deviceInfo.serialNumber)) {
                        for (BluetoothGattService service : services) {
                            if (StringUtils.startsWithIgnoreCase(service.getUuid().toString(), deviceInfo.serialNumber)) {
                                selectCharacteristics(service, service.getCharacteristics());
                                break;
                            }
                        }
                    }

                    for (BluetoothGattService service : services) {
                        if (writeCharacteristic != null && notifyCharacteristic != null) {
                            successful = true;
                            break;
                        }

                        String uuid = toShortUuid(service.getUuid().toString());
                        List<BluetoothGattCharacteristic> characteristics = null;
                        if (uuid.length() <= 4) {
                            if (uuid.compareTo("1800") < 0 || uuid.compareTo("2AFF") > 0) {
                                if (!"FFC0".equals(uuid)) {
                                    characteristics = service.getCharacteristics();
                                    if (characteristics == null || characteristics.size() <= 0) {
                                        characteristics = null;
                                    }
                                }
                            }
                        } else if (!"E7810A71-73AE-499D-8C15-FAA9AEF0C3F2".equalsIgnoreCase(uuid)) {
                            characteristics = service.getCharacteristics();
                            if (characteristics == null || characteristics.size() <= 0) {
                                characteristics = null;
                            }
                        }

                        if (characteristics != null) {
                            selectCharacteristics(service, characteristics);
                        }
                    }

                    if (writeCharacteristic != null && notifyCharacteristic != null) {
                        successful = true;
                    }
                }

                if (!successful) {
                    // 未扫描到蓝牙服务或者未取得正确的写、实时通道
                    setState(16777216);
                    return 1;
                }
                // This enables local delivery of notifications; the descriptor writes that follow
                // tell the printer to send them.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);

                List<BluetoothGattDescriptor> descriptors = new ArrayList<>();
                pendingDescriptors = new ArrayList<>();
                List<BluetoothGattDescriptor> descriptorList = notifyCharacteristic.getDescriptors();
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(clientConfigUuid);
                if (descriptor != null) {
                    pendingDescriptors.add(descriptor);
                    descriptors.addAll(descriptorList);
                    descriptors.remove(descriptor);
                } else {
                    descriptors.addAll(descriptorList);
                }
                pendingDescriptors.addAll(descriptors);
                // The first timer fails the step if no write completes within 3 seconds, and the
                // second timer starts the first descriptor write almost at once.
                scheduleFirst(3000L);
                scheduleSecond(10L);
            }
            break;
            case sExitEvent:
                pendingDescriptors = null;
                cancelFirst();
                cancelSecond();
                break;
            case sFirstState:
                setState(16777216);
                return 1;
            default:
                break;
        }

        return 0;
    }

    /**
     * flags holds the index of the MTU candidate being tried. A successful event 4 short-circuits
     * before ++flags, so the index still names the accepted MTU. A timeout or rejection moves to
     * the next candidate, and running out moves on anyway with retryDelay 5. For example, with the
     * defaults, if 183 fails and 153 is granted, flags is 1 and retryDelay becomes 15.
     */
    private int onConfigMtuEvent(int event, int arg) {
        switch (event) {
            case 4:
            case sFirstState:
                if (event == 4 && arg == 0 || ++flags >= mtuCandidates.length) {
                    setState(537919744);
                } else {
                    scheduleSecond(1L);
                }
                return 1;
            case sEnterEvent: {
                int index;
                // A positive pageHeight puts pageHeight+3 in front of the list and uses density as
                // its delay.
                if (deviceInfo != null && deviceInfo.pageHeight > 0) {
                    mtuCandidates = new int[]{deviceInfo.pageHeight + 3, 183, 63, 23};
                    retryDelays = new int[]{deviceInfo.density, 0, 0, 0};
                    index = 0;
                } else {
                    mtuCandidates = defaultMtus;
                    retryDelays = defaultRetryDelays;
                    // API levels below 23 and one manufacturer string start at index 3 of the
                    // defaults, so 63 is tried first.
                    if (Build.VERSION.SDK_INT < 23 || StringUtils.isEqualIgnoreCase(Build.MANUFACTURER, "LeMobile")) {
                        index = 3;
                    } else {
                        // Only the text after the last '-' of the cached 2A24 value is matched
                        // against model suffixes.
                        String model = readStringCharacteristic(gatt, "180A", "2A24");
                        if (!StringUtils.isEmpty(model)) {
                            int lastIndex = model.lastIndexOf('-');
                            if (lastIndex >= 0) {
                                model = model.substring(lastIndex + 1);
                            }

                            if ("MT_DF1".equalsIgnoreCase(model)) {
                                mtuCandidates = new int[]{123, 63, 23};
                                retryDelays = new int[]{10, 7, 4};
                            } else if (StringUtils.startsWithIgnoreCase(model, "DF")) {
                                // The text after "DF" goes to Hex.parse, with 0 used when it
                                // returns null. For example, a value of 5 selects the 503 list, 6
                                // selects the 243 list, 2 selects the 123 list, and 1 selects the
                                // 183 list.
                                Hex hex = Hex.parse(model.substring(2));
                                int modelFlags = hex == null ? 0 : hex.value;
                                if ((modelFlags & 5) == 5) {
                                    mtuCandidates = new int[]{503, 243, 183, 63, 23};
                                    retryDelays = new int[]{0, 0, 0, 0, 0};
                                } else if ((modelFlags & 4) != 0) {
                                    mtuCandidates = new int[]{243, 63, 23};
                                    retryDelays = new int[]{1, 0, 0};
                                } else if ((modelFlags & 2) != 0) {
                                    mtuCandidates = new int[]{123, 63, 23};
                                    retryDelays = new int[]{6, 4, 0};
                                } else if ((modelFlags & 1) != 0) {
                                    mtuCandidates = new int[]{183, 63, 23};
                                    retryDelays = new int[]{10, 7, 4};
                                }
                            }
                        }
                        index = 0;
                    }
                }
                flags = index;
                scheduleSecond(1L);
            }
            break;
            case sExitEvent:
                // After exhaustion, flags equals the array length, which is why the fallback delay
                // of 5 is needed.
                if (flags < retryDelays.length) {
                    retryDelay = retryDelays[flags];
                } else {
                    retryDelay = 5;
                }
                mtuCandidates = retryDelays = null;
                cancelFirst();
                cancelSecond();
                break;
            case sSecondState: {
                try {
                    // mtu is stored before the request, so onMtuChanged can cap the chunk at what
                    // was asked for. A rejected request ends negotiation with the current index.
                    mtu = mtuCandidates[flags];
                    if (gatt.requestMtu(mtu)) {
                        scheduleFirst(3000L);
                        return 1;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                setState(537919744);
            }
            return 1;
            default:
                break;
        }
        return 0;
    }

    private int onConnectedEvent(int event, Object obj) {
        switch (event) {
            // The bytes of each notification are fed to the parser one at a time, and complete
            // packets come back through onPackage.
            case 258: {
                DataHandler parser = this.packetParser;
                byte[] value = (byte[]) obj;
                if (value != null && value.length > 0) {
                    for (byte b : value) {
                        parser.parse(b);
                    }
                }
            }
            return 1;
            case sEnterEvent:
                synchronized (this) {
                    // A fresh parser is made on every entry, so no partial packet from a previous
                    // connection is carried over.
                    packetParser = new DataHandler() {
                        @Override
                        protected final void onPackage(DataPackage packet) {
                            DataChannelBLE.this.onPacketReceived(packet);
                        }
                    };
                }
                setPrinterState(IDzPrinter.PrinterState.Connected);
                break;
            case sExitEvent:
                synchronized (this) {
                    packetParser = null;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * This state polls RSSI: a result reports any negative reading and polls again after 300, and
     * a refused request retries after 3000. A 514 with 0 returns to 537919744.
     */
    private int onReadRssiEvent(int event, int arg, Object obj) {
        switch (event) {
            case 5: {
                if (arg == BluetoothGatt.GATT_SUCCESS && obj instanceof Integer) {
                    int rssi = (Integer) obj;
                    if (rssi < 0) {
                        onRssiChanged(rssi);
                    }
                }
                scheduleFirst(300L);
            }
            return 1;
            case 514:
                if (arg == 0) {
                    setState(537919744);
                }
                break;
            case sEnterEvent:
                scheduleFirst(10L);
                break;
            case sExitEvent:
                cancelFirst();
                break;
            case sFirstState: {
                try {
                    if (gatt.readRemoteRssi()) {
                        return 1;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                scheduleFirst(3000L);
            }
            return 1;
            default:
                break;
        }
        return 0;
    }

    private int onWriteDataEvent(int event) {
        switch (event) {
            case sEnterEvent:
                // A delay of 0 sends the first chunk on the next handler turn, not inside the
                // enter event.
                scheduleFirst(0L);
                break;
            case sExitEvent:
                cancelFirst();
                break;
            case sFirstState: {
                // When the buffer is finished, success is reported, and then the queued buffer, if
                // any, is promoted and sent at once; otherwise the link returns to connected idle.
                if (remainingLength <= 0) {
                    onWriteFinished(true);
                    if (queuedData != null) {
                        this.pendingData = queuedData;
                        this.writeOffset = queuedOffset;
                        this.remainingLength = queuedLength;
                        this.withResponse = queuedWithResponse;
                        queuedData = null;

                        if (log2.isInfoEnabled()) {
                            log2.info("DataChannelBLE.write(" + remainingLength + ") for pending data");
                        }
                        scheduleFirst(0L);
                    } else {
                        setState(537919744);
                    }
                } else {
                    try {
                        // The chunk is min(remainingLength, packageMtu), capped at 20 when
                        // withResponse is set; for example, with packageMtu 180 and 500 bytes
                        // left, a write with a response sends 20 and one without sends 180.
                        int count = Math.min(remainingLength, packageMtu);
                        if (withResponse && count > 20) {
                            count = 20;
                        }
                        // 取出本次要发送的数据段
                        int start = writeOffset;
                        int end = writeOffset + count;
                        byte[] data;
                        if (pendingData != null && start >= 0 && end >= 0 && start < end && start < pendingData.length) {
                            int to = end > pendingData.length ? pendingData.length : end;
                            data = new byte[to - start];
                            ByteUtils.copy(data, 0, pendingData, start, to);
                        } else {
                            data = null;
                        }
                        if (log2.isDebugEnabled()) {
                            log2.debug("mBluetoothGatt.writeCharacteristic() count = " + count);
                        }
                        // The write type is always no-response; withResponse only changes the
                        // chunk cap and the minimum pacing delay.
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        if (writeCharacteristic.setValue(data) && gatt.writeCharacteristic(writeCharacteristic)) {
                            // The offsets advance only after the stack accepts the chunk, so a
                            // rejected chunk fails the whole write instead of being skipped.
                            writeOffset += count;
                            remainingLength -= count;
                            setState(538968576);
                            return 1;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    onWriteFinished(false);
                }
            }
            return 1;
            default:
                break;
        }
        return 0;
    }

}
