/*
 * A DataChannel over one claimed interface of a USB printer. findInterface picks the interface and
 * its endpoints; the constructor claims the interface and starts a UsbReader on the IN endpoint;
 * write sends on the OUT endpoint; close releases the interface and stops the reader. HID
 * interfaces frame each packet in both directions with a 0x1E marker and a one- or two-byte
 * length; other classes carry raw bytes. Incoming bytes go to the reader's DataHandler, and the
 * packages it builds reach onPacketReceived.
 */
package com.syrovia.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataHandler;
import com.syrovia.data.DataPackage;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

public abstract class UsbPrinterChannel implements DataChannel {
    public static final Logger LOG = Logger.getLogger("DzPrinter.DataChannelUSB");

    /**
     * What findInterface returns: the chosen interface, its first IN and first OUT endpoints
     * (either may be null), and a display name.
     */
    public static final class InterfaceInfo {
        public final String name;
        public final UsbInterface usbInterface;
        public final UsbEndpoint inEndpoint;
        public final UsbEndpoint outEndpoint;

        public InterfaceInfo(String _name, UsbInterface _usbInterface, UsbEndpoint _inEndpoint, UsbEndpoint _outEndpoint) {
            name = _name;
            usbInterface = _usbInterface;
            inEndpoint = _inEndpoint;
            outEndpoint = _outEndpoint;
        }
    }

    /**
     * Sorts each usable interface into slots 0 to 8 and returns the lowest filled slot. The class
     * sets the base (printer 0, HID 1, CDC data 2, others skipped); having only OUT adds 3, having
     * only IN adds 6, and having neither skips the interface. So a HID interface with only OUT
     * lands in slot 4 and loses to a CDC data interface with both directions, which lands in slot
     * 2. The name is the product name, else a known-class interface's name, else the device name.
     */
    public static InterfaceInfo findInterface(UsbDevice device) {
        int n = device.getInterfaceCount();

        // Candidates by preference: lower index wins
        UsbInterface[] usbInterfaces = new UsbInterface[9];
        UsbEndpoint[] inEndpoints = new UsbEndpoint[9];
        UsbEndpoint[] outEndpoints = new UsbEndpoint[9];

        String name = device.getProductName();
        for (int i = 0; i < n; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            int index = 0;
            switch (usbInterface.getInterfaceClass()) {
                case UsbConstants.USB_CLASS_HID:
                    index = 1;
                    break;
                case UsbConstants.USB_CLASS_CDC_DATA:
                    index = 2;
                    break;
                case UsbConstants.USB_CLASS_PRINTER:
                    index = 0;
                    break;
                default:
                    continue;
            }
            if (TextUtils.isEmpty(name)) {
                name = usbInterface.getName();
            }
            int m = usbInterface.getEndpointCount();
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            // Only direction is looked at; the first endpoint seen in each direction is kept.
            for (int j = 0; j < m; j++) {
                UsbEndpoint ep = usbInterface.getEndpoint(j);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (bulkIn == null) {
                        bulkIn = ep;
                    }
                } else {
                    if (bulkOut == null) {
                        bulkOut = ep;
                    }
                }
            }
            if (bulkOut != null) {
                // A printer-class interface whose OUT endpoint number is 4 is passed over
                // entirely.
                if (index == 0 && bulkOut.getEndpointNumber() == 4) {
                    continue;
                }
                if (bulkIn == null) {
                    index += 3;
                }
            } else if (bulkIn != null) {
                index += 6;
            } else {
                continue;
            }
            // Within a slot, the first interface found is kept.
            if (usbInterfaces[index] == null) {
                usbInterfaces[index] = usbInterface;
                inEndpoints[index] = bulkIn;
                outEndpoints[index] = bulkOut;
            }
        }

        if (TextUtils.isEmpty(name)) {
            name = device.getDeviceName();
        }
        for (int i = 0; i < 9; i++) {
            if (usbInterfaces[i] != null) {
                return new InterfaceInfo(name, usbInterfaces[i], inEndpoints[i], outEndpoints[i]);
            }
        }

        return null;
    }


    /**
     * interfaceInfo and the connection must be non-null, because the delegate reads the info's
     * fields and claims the interface on the connection.
     */
    public UsbPrinterChannel(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, InterfaceInfo interfaceInfo) {
        this(usbDevice, usbDeviceConnection, interfaceInfo.name, interfaceInfo.usbInterface, interfaceInfo.inEndpoint, interfaceInfo.outEndpoint);
    }

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint writeEndpoint;
    /**
     * Decides the framing in write and onRawData, and the answer supportsFeature gives.
     */
    protected final int interfaceClass;
    private UsbReader reader;
    /**
     * Chunk limit for write, ending as the OUT endpoint's max packet size, or 0 without one; write
     * refuses to send at 0.
     */
    private int packetSize;
    private byte[] writeBuffer;

    private UsbPrinterChannel(UsbDevice usbDevice, UsbDeviceConnection connection, String productName, UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        device = usbDevice;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.writeEndpoint = writeEndpoint;

        interfaceClass = usbInterface.getInterfaceClass();

        this.packetSize = readEndpoint != null ? readEndpoint.getMaxPacketSize() : 0;
        this.packetSize = writeEndpoint != null ? writeEndpoint.getMaxPacketSize() : 0;

        // The true argument asks the system to detach any kernel driver bound to the interface.
        connection.claimInterface(usbInterface, true);

        // Without an IN endpoint there is no reader, so no data comes in and added listeners are
        // dropped.
        reader = readEndpoint == null ? null : new UsbReader(connection, readEndpoint) {
            @Override
            protected final void onData(DataPackage data) {
                onPacketReceived(data);
            }

            @Override
            protected final void onRawData(byte[] buffer, int n) {
                if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                    // HID framing: 0x1E, length (one byte, or two with 0xC0 flag), payload
                    do {
                        // do/while(false) lets each case leave with break; a packet under two
                        // bytes has no length byte and is dropped, as is any unknown marker.
                        if (n < 2)
                            break;
                        if (buffer[0] == 0x1E) {
                            int len;
                            // A length byte below 0xC0 is the length itself. Otherwise its low six
                            // bits are the high byte and the next byte is the low byte: 0xC1 0x05
                            // gives (1 << 8) + 5 = 261 bytes starting at offset 3. Either way the
                            // length is cut to what the packet holds.
                            if ((len = buffer[1] & 0xFF) < 0xC0) {
                                if (len > n - 2) {
                                    len = n - 2;
                                }
                                dataHandler.parse(buffer, 2, len);
                            } else {
                                len = ((len & 0x3F) << 8) + (buffer[2] & 0xFF);
                                if (len > n - 3) {
                                    len = n - 3;
                                }
                                dataHandler.parse(buffer, 3, len);
                            }
                            break;
                        } else if (buffer[0] >= 0x10 && buffer[0] < 0x1E) {
                            // 打印机传回的一些日志信息
                            if ((buffer[1] & 0xFF) >= 0xC0) {
                                // In the two-byte length form the log text starts at offset 3,
                                // after the marker and both length bytes.
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("DEVLOG-" + (buffer[0] - 0x10) + " " + StringUtils.readCString(buffer, 3, n));
                                }
                            } else {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("DEVLOG-" + (buffer[0] - 0x10) + " " + StringUtils.readCString(buffer, 2, n));
                                }
                            }
                            break;
                        }
                    } while (false);
                } else {
                    // Non-HID data goes to the parser unframed.
                    dataHandler.parse(buffer, 0, n);
                }
            }

            @Override
            protected final void onDisconnected() {
                // Runs once when the reader thread ends, whether after close or after a read
                // exception.
                setPrinterState(IDzPrinter.PrinterState.Disconnected);
            }
        };

        // Staging buffer exists only for HID. write relies on it being non-null whenever the
        // class is HID and packetSize > 0.
        this.writeBuffer = packetSize > 0 && interfaceClass == UsbConstants.USB_CLASS_HID ? new byte[packetSize] : null;
    }

    private boolean isOpen() {
        return connection != null;
    }

    @Override
    public final String getDeviceAddress() {
        return device == null ? null : UsbDeviceMonitor.getDeviceName(device);
    }

    @Override
    public final boolean supportsFeature(IDzPrinter2.PrinterParam pm) {
        // Gives the same answer for every parameter: only printer-class interfaces report support.
        return interfaceClass == UsbConstants.USB_CLASS_PRINTER;
    }

    @Override
    public final boolean isOldFirmware(IDzPrinter2.PrinterParam pm) {
        return StringUtils.compareVersion(pm.softwareVersion, "20210118") < 0;
    }

    @Override
    public final void addListener(DataHandler.Listener listener) {
        // The listener is queued as a request on the reader's DataHandler.
        if (reader != null) {
            reader.sendRequest(listener);
        }
    }

    @Override
    public final boolean write(byte[] buffer, int offset, int len, boolean needWait) {
        if (isOpen()) {
            if (this.packetSize <= 0)
                return false;

            try {
                int chunkLength;
                while (len > 0) {
                    if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                        // HID payload room is the packet minus the marker and one length byte, or
                        // two length bytes for packets large enough to need them. So 64-byte
                        // packets carry 62 bytes each, and 512-byte packets carry 509.
                        if (this.packetSize >= 194) {
                            chunkLength = this.packetSize - 3;
                        } else {
                            chunkLength = this.packetSize - 2;
                        }
                        if (chunkLength > len) {
                            chunkLength = len;
                        }
                        // send in small chunks when pacing is requested
                        if (needWait && chunkLength > 20) {
                            chunkLength = 20;
                        }
                        writeBuffer[0] = 0x1E;
                        if (chunkLength >= 0xC0) {
                            // Mirrors the parse in onRawData: 509 is 0x1FD, so it is sent as 0xC1
                            // then 0xFD.
                            writeBuffer[1] = (byte) ((chunkLength >>> 8) | 0xC0);
                            writeBuffer[2] = (byte) chunkLength;
                            ByteUtils.copy(writeBuffer, 3, buffer, offset, offset + chunkLength);
                            ByteUtils.fill(writeBuffer, chunkLength + 3, (byte) 0);
                        } else {
                            writeBuffer[1] = (byte) chunkLength;
                            ByteUtils.copy(writeBuffer, 2, buffer, offset, offset + chunkLength);
                            ByteUtils.fill(writeBuffer, chunkLength + 2, (byte) 0);
                        }
                        // The full packetSize buffer is always transferred with a 1000 ms timeout.
                        // A positive count other than packetSize fails, and zero leaves offset and
                        // len unchanged so the same chunk is framed again.
                        int result = connection.bulkTransfer(writeEndpoint, writeBuffer, 0, packetSize, 1000);
                        if (result < 0) {
                            return false;
                        }
                        if (result > 0) {
                            if (result != packetSize) {
                                return false;
                            }
                        } else {
                            chunkLength = 0;
                        }
                    } else {
                        chunkLength = this.packetSize;
                        if (chunkLength > len)
                            chunkLength = len;
                        // send in small chunks when pacing is requested
                        if (needWait && chunkLength > 20) {
                            chunkLength = 20;
                        }
                        // Non-HID sends straight from the caller's array, and the count actually
                        // sent, which may be short, is what advances offset.
                        chunkLength = connection.bulkTransfer(writeEndpoint, buffer, offset, chunkLength, 1000);
                        if (chunkLength < 0)
                            return false;
                    }

                    // When pacing, waits 5 ms after each chunk that moved data.
                    if (needWait && chunkLength > 0) {
                        DzApplication.sleep(5);
                    }

                    offset += chunkLength;
                    len -= chunkLength;
                }

                return true;
            } catch (Throwable t) {
                LOG.debug("writeData() exception!");
            }
        }

        return false;
    }

    @Override
    public final void close() {
        if (isOpen()) {
            connection.releaseInterface(usbInterface);
            UsbDeviceMonitor.closeConnection(connection);
            connection = null;

            if (reader != null) {
                reader.disconnect();
            }
        }
    }
}
