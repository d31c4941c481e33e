/*
 * Feeds raw bytes to the packet readers and checks what arrives as DataPackage objects. A plain
 * stream reader must drop packets with a bad check or length. The same reader over a Bluetooth
 * socket is fed in 100-byte chunks. A USB HID channel carries a 300-byte packet in one report.
 * Each received packet is queued in got. assertOnce rebuilds that packet with CommandBuilder,
 * compares it with the bytes sent, and requires that nothing else arrives.
 */
package com.syrovia.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.hardware.usb.*;
import android.os.Parcelable;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.stream.PacketReader;
import com.syrovia.stubs.PrinterStandIn;
import com.syrovia.usb.UsbPrinterChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class DataPackageTest {
    private final BlockingQueue<DataPackage> got = new LinkedBlockingQueue<>();

    private static byte[] packet(int size) {
        // Every packet here uses command 0x58 and a zero-filled payload of the given size.
        return new CommandBuilder((byte) 0x58, new byte[size]).build();
    }

    private void read(InputStream in) {
        // Constructing the reader is all the setup done here. Results are gathered in the blocking
        // queue and awaited with timeouts.
        new PacketReader(in) {
            @Override
            protected void onPacketReceived(DataPackage packet) {
                got.add(packet);
            }

            @Override
            protected void onConnectionLost() {
            }
        };
    }

    private DataPackage assertOnce(byte[] expected) throws Exception {
        DataPackage pkg = got.poll(2, TimeUnit.SECONDS);
        // Rebuilding from command and data checks both fields at once against the original
        // encoding. The short second poll makes any duplicate or extra packet fail the test.
        assertArrayEquals(expected, new CommandBuilder((byte) pkg.command, pkg.data).build());
        assertNull(got.poll(50, TimeUnit.MILLISECONDS));
        return pkg;
    }

    @Test
    public void badLengthOrCheckIsDropped() throws Exception {
        byte[] good = packet(2);
        // Three copies of a 6-byte packet (2 data bytes) fill exactly 18 bytes. Byte 5 is the
        // first copy's last byte and byte 8 is the third byte of the second copy. That spoils the
        // first two copies, so only the third must come through.
        byte[] bytes = ByteBuffer.allocate(18).put(good).put(good).put(good).array();
        bytes[5] ^= 1; // check
        bytes[8] = 3; // length
        read(new ByteArrayInputStream(bytes));
        assertOnce(good);
    }

    @Test
    public void splitPacketArrivesWhole() throws Exception {
        // An RFCOMM socket from the shadowed adapter gives an input stream that the test can feed
        // through the shadow.
        var socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9B:25")
                .createRfcommSocketToServiceRecord(new java.util.UUID(0, 0));
        read(socket.getInputStream());
        byte[] bytes = packet(300);
        var out = shadowOf(socket).getInputStreamFeeder();
        // The packet is written in 100-byte pieces with pauses between them, so the reader sees
        // partial packets and must join them.
        for (int i = 0; i < bytes.length; i += 100) {
            out.write(bytes, i, Math.min(100, bytes.length - i));
            out.flush();
            Thread.sleep(20);
        }
        assertOnce(bytes);
    }

    @Test
    @Config(shadows = PrinterStandIn.UsbIn.class)
    public void hidFramingCarriesLongPacket() throws Exception {
        // One HID interface with IN endpoint 0x81 and OUT endpoint 2, both of interrupt type 3
        // with 512-byte maximum packets.
        var hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 3, 512, 1), new UsbEndpoint(2, 3, 512, 1)});
        var config = new UsbConfiguration(1, "", 0, 0);
        config.setInterfaces(new Parcelable[] {hid});
        var device = new UsbDevice.Builder("usb", 1, 2, 0, 0, 0, "", "P", "1",
                new UsbConfiguration[] {config}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        var conn = new UsbDeviceConnection(device);
        // findInterface picks the interface the channel uses. onPacketReceived is overridden to
        // queue whatever the channel decodes.
        var channel = new UsbPrinterChannel(device, conn, UsbPrinterChannel.findInterface(device)) {
            @Override
            public void onPacketReceived(DataPackage packet) {
                got.add(packet);
            }

            @Override
            public void setPrinterState(IDzPrinter.PrinterState state) {
            }
        };
        byte[] bytes = packet(300);
        channel.write(bytes, 0, bytes.length, false);
        byte[] report = new byte[512];
        shadowOf(conn).readOutgoingData(report);
        // Only the first three bytes of the single 512-byte report written out are compared. The
        // whole packet fits inside that one report.
        assertArrayEquals(new byte[] {0x1E, (byte) 0xC1, 0x31}, Arrays.copyOf(report, 3)); // 0x131 bytes
        ((PrinterStandIn.UsbIn) shadowOf(conn)).in.add(report);
        assertOnce(bytes);
        channel.close();
    }
}
