package com.obterel.KX.manager.main;

import static com.obterel.KX.manager.main.ManagerHarness.device;
import static com.obterel.KX.manager.main.ManagerHarness.rc;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import device.BiTReceiverHolder;
import device.MrDevice;
import stubs.DeviceStandIn;
import util.HexCodec;

public class StatusReportTest {
    static final int RX = 2, TX = 1;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test in this class; every test needs the manager it starts and its
        // devicePort and sdkPort.
        ManagerHarness.start();
    }

    /** A transmitter and a receiver with its main stream open to it. */
    static DeviceStandIn[] connected(String txId, String rxId) throws Exception {
        DeviceStandIn tx = ManagerHarness.device(false, TX, txId);
        DeviceStandIn rx = ManagerHarness.device(false, RX, rxId);
        // The transmitter reports stream 1 open in mode 1, receiver id first and transmitter id
        // second. After that, the receiver is the peer that gets the transmitter's 0x114 notices
        // in the tests below.
        tx.send(0x126, false, "D8D8D1D1D1S32", HexCodec.hexToBytes(rxId), HexCodec.hexToBytes(txId), (byte)1, (byte)1,
                (byte)0, "");
        // Nothing is awaited for that report, so this pause gives the manager time to record the
        // stream before the caller relies on it.
        Thread.sleep(300);
        return new DeviceStandIn[] {tx, rx};
    }

    @Test
    public void aesKeyChangesAreStoredAndSentOnce() throws Exception {
        DeviceStandIn[] d = connected("4000000000000001", "4000000000000002");
        try (DeviceStandIn tx = d[0]; DeviceStandIn rx = d[1]) {
            byte[] key = new byte[16];
            Arrays.fill(key, (byte)7);
            tx.send(0x11C, false, "D16", key);
            // The notice reaches the receiver over the open stream. Byte 2 is 3 here, where the
            // stream-state notices below carry 1. The short at offset 4 is the key length, and
            // bytes 6 to 21 are the key itself, so 6 + 16 gives the copy's end of 22.
            byte[] notice = rx.await(0x114, 3000);
            assertEquals(3, notice[2]);
            assertEquals(16, ByteBuffer.wrap(notice).getShort(4));
            assertArrayEquals(key, Arrays.copyOfRange(notice, 6, 22));
            // The manager also keeps the key on the transmitter's holder object.
            assertArrayEquals(key, ((BiTReceiverHolder)device("4000000000000001")).getAesKey());
            // Sending the same key again must not produce a second notice; 400 ms without a 0x114
            // counts as none.
            tx.send(0x11C, false, "D16", key);
            assertNull(rx.await(0x114, 400));
            // a short report fails its notice; the next key is still sent
            tx.send(0x11C, false, "D8", new byte[8]);
            // The eight-byte report gets no notice, and the pause keeps it from racing the next
            // send.
            Thread.sleep(300);
            // Changing the first byte makes a new key, so a notice follows, with 1, the key's
            // first byte, at offset 6.
            key[0] = 1;
            tx.send(0x11C, false, "D16", key);
            assertEquals(1, rx.await(0x114, 3000)[6]);
        }
    }

    @Test
    public void configChangeOfItsOwnIdAsksForRequest275() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "4100000000000001")) {
            // The id in this report is not the sender's own, so no 596 message comes back within
            // 300 ms.
            rx.send(0x10E, false, "D8I4S32D4", HexCodec.hexToBytes("4100000000000009"), 0, "x", new byte[4]);
            assertNull(rx.await(596, 300));
            rx.send(0x10E, false, "D8I4S32D4", HexCodec.hexToBytes("4100000000000001"), 0, "x", new byte[4]);
            // With the receiver's own id the manager answers with a 596 message whose short at
            // offset 2 is 275.
            assertEquals(275, ByteBuffer.wrap(rx.await(596, 3000)).getShort(2));
        }
    }

    @Test
    public void storesDeviceStates() throws Exception {
        try (DeviceStandIn tx = ManagerHarness.device(false, TX, "4200000000000001");
                DeviceStandIn rx = ManagerHarness.device(false, RX, "4200000000000002")) {
            // Each of these reports is stored as sent: the ints of 0x20E and the shorts of 0x14C
            // and 0x22C come back unchanged from the device's getters.
            tx.send(0x20E, false, "X4A0[I4]", new int[] {1, 0, 1});
            tx.send(0x14C, false, "X4A4[I2]", new short[] {1, 1, 0, 2});
            tx.send(0x22C, false, "X4A4[I2]", new short[] {3, 0, 0, 0});
            // Only three alarm bytes are sent, yet the stored alarm array has 24 entries, and its
            // third entry is the 3 that was sent.
            tx.send(0x41C, false, "X4D24", new byte[] {1, 2, 3});
            // Each block is marked by its first byte, 1, 2 or 3, so the asserts can tell which
            // block a stored EDID entry came from.
            byte[] a = new byte[256], b = new byte[256], c = new byte[256];
            a[0] = 1;
            b[0] = 2;
            c[0] = 3;
            // Two reports carry the same blocks and differ only in their first byte, 0 and 0x81.
            rx.send(0x248, false, "D1D256D256D256D256", (byte)0, a, b, c, new byte[256]);
            rx.send(0x248, false, "D1D256D256D256D256", (byte)0x81, a, b, c, new byte[256]);
            // Neither report gets a reply, so the state is read only after a pause.
            Thread.sleep(300);
            assertArrayEquals(new int[] {1, 0, 1}, device("4200000000000001").getDiStatus());
            assertArrayEquals(new short[] {1, 1, 0, 2}, device("4200000000000001").getNetlinks());
            assertArrayEquals(new short[] {3, 0, 0, 0}, device("4200000000000001").getPowerSupply());
            assertEquals(24, ManagerFacade.getDeviceFactory().getTxAlarm("4200000000000001").length);
            assertEquals(3, ManagerFacade.getDeviceFactory().getTxAlarm("4200000000000001")[2]);
            MrDevice mr = (MrDevice)device("4200000000000002");
            // Entry 1 of the lookup for 0 starts with b's 2, while entry 1 of the lookup for 0x80
            // starts with c's 3.
            assertEquals(2, mr.getEdid((byte)0)[1][0]);
            assertEquals(3, mr.getEdid((byte)0x80)[1][0]);
        }
    }

    @Test
    public void streamStatesAndResolutions() throws Exception {
        DeviceStandIn[] d = connected("4300000000000001", "4300000000000002");
        try (DeviceStandIn tx = d[0]; DeviceStandIn rx = d[1]) {
            BiTReceiverHolder holder = (BiTReceiverHolder)device("4300000000000001");
            // Stream 2 moving to state 1 is forwarded to the receiver as a 0x114 notice with 1 at
            // byte 2, and it is stored in the holder's stream states.
            tx.send(0x140, false, "D1D1", (byte)2, (byte)1);
            assertEquals(1, rx.await(0x114, 3000)[2]);
            assertEquals(1, holder.getStreamStates().getState((byte)2));
            // Repeating state 1 and then sending state 5 change nothing: no notice follows, and
            // the stored state stays 1.
            tx.send(0x140, false, "D1D1", (byte)2, (byte)1);
            tx.send(0x140, false, "D1D1", (byte)2, (byte)5);
            assertNull(rx.await(0x114, 400));
            assertEquals(1, holder.getStreamStates().getState((byte)2));
            // State 0xFF is checked only through its effect: the transmitter's app connection gets
            // a maximum idle time of 1000.
            tx.send(0x140, false, "D1D1", (byte)2, (byte)0xFF);
            Thread.sleep(200);
            assertEquals(1000, holder.getPeer().getAppConnection().getMaxIdleTime());

            // 0x14A: states 0 and 1 as 0x140; state 2 a new resolution of stream 0x02 or 0x20
            tx.send(0x14A, false, "D1D1I4D8", (byte)0x20, (byte)1, 0, new byte[8]);
            assertEquals(1, rx.await(0x114, 3000)[2]);
            // State 2 on stream 0x02 yields a 0x148 message whose byte 22 is 1 and whose int at
            // offset 23 is the resolution sent.
            tx.send(0x14A, false, "D1D1I4D8", (byte)0x02, (byte)2, 0x07800438, new byte[8]);
            ByteBuffer res = ByteBuffer.wrap(rx.await(0x148, 3000));
            assertEquals(1, res.get(22));
            assertEquals(0x07800438, res.getInt(23));
            // For stream 0x20 the resolution lands one int further on, at offset 27 (23 + 4). It
            // is also kept as the holder's second stream resolution.
            tx.send(0x14A, false, "D1D1I4D8", (byte)0x20, (byte)2, 0x050002D0, new byte[8]);
            assertEquals(0x050002D0, ByteBuffer.wrap(rx.await(0x148, 3000)).getInt(27));
            assertEquals(0x050002D0, holder.getStreamResolution2());
        }
    }

    @Test
    public void localPcSwitchIsPostedToTheSdk() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "4400000000000001");
                DeviceStandIn sdk = new DeviceStandIn("127.0.0.1", ManagerHarness.sdkPort)) {
            // A receiver's 0x12A report with flag 1 reaches the SDK client as a 0x406 event.
            rx.send(0x12A, false, "X4D8D1S32", new byte[8], (byte)1, "");
            byte[] event = sdk.await(0x406, 3000);
            // The short at offset 2 is 352 for this event, and the event text carries the
            // receiver's id.
            assertEquals(352, ByteBuffer.wrap(event).getShort(2));
            assertTrue(new String(event).contains("4400000000000001"));
            // The flag is also kept as the switched2LocalPC attribute of the receiver's device
            // object.
            assertEquals(Byte.valueOf((byte)1), ((MrDevice)device("4400000000000001")).getAttribute("switched2LocalPC"));
        }
    }

    @Test
    public void receivesFilesInChunks() throws Exception {
        File file = File.createTempFile("kxfile", ".bin");
        file.deleteOnExit();
        // Only the last of the 2500 bytes is non-zero, so a copy that lost its tail would fail the
        // final comparison.
        byte[] content = new byte[2500];
        content[2499] = 9;
        Files.write(file.toPath(), content);
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "4500000000000001");
                DeviceStandIn sdk = new DeviceStandIn("127.0.0.1", ManagerHarness.sdkPort)) {
            // The SDK client hears of the transfer twice: first an event naming the file's path,
            // then one whose code at offset 2 is 20487.
            rx.sendFile(0x408, file.getPath());
            assertTrue(new String(sdk.await(0x406, 3000)).contains(file.getPath()));
            byte[] done = sdk.await(0x406, 3000);
            assertEquals(20487, ByteBuffer.wrap(done).getShort(2) & 0xFFFF);
            // Three 0x409 replies, each with result 0, are expected before the device holds the
            // whole content.
            for (int i = 0; i < 3; i++) {
                assertEquals(0, rc(rx.await(0x409, 3000)));
            }
            assertArrayEquals(content, device("4500000000000001").getReceiveFile().getContent());

            // a later chunk with no transfer started fails; a one-chunk file completes at once
            try (DeviceStandIn other = ManagerHarness.device(false, RX, "4500000000000002")) {
                // A chunk whose leading int is 1 arrives when no transfer is under way on this
                // device and is refused with FAIL.
                other.send(0x408, false, "I4V4", 1, new byte[] {1}, 1);
                assertEquals(ResultCode.FAIL.getValue(), rc(other.await(0x409, 3000)));
                // The temporary file is overwritten with two bytes, and one 0 reply must leave
                // exactly those two bytes as the device's received content.
                Files.write(file.toPath(), new byte[] {4, 5});
                other.sendFile(0x408, file.getPath());
                assertEquals(0, rc(other.await(0x409, 3000)));
                assertArrayEquals(new byte[] {4, 5}, device("4500000000000002").getReceiveFile().getContent());
            }
        }
    }
}
