package com.obterel.KX.manager.main;

import static com.obterel.KX.manager.main.ManagerHarness.chunked;
import static com.obterel.KX.manager.main.ManagerHarness.device;
import static com.obterel.KX.manager.main.ManagerHarness.login;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.messages.commands.*;

import app.camera.CameraDevice;
import device.BiTReceiverHolder;
import device.Target;
import display.DisplayConfig;
import geometry.Position;
import net.Peer;
import props.ParamMap;
import stubs.DeviceStandIn;
import util.HexCodec;

public class DeviceCommandsTest {
    static final int RX = 2, TX = 1;

    @BeforeClass
    public static void start() throws Exception {
        ManagerHarness.start();
    }

    /**
     * Waits up to 3 seconds for the next packet with this command code and fails the test, naming
     * the code in hex, if none comes; the wrapped array still holds the command code in its first
     * two bytes.
     */
    static ByteBuffer next(DeviceStandIn d, int cmd) throws Exception {
        byte[] p = d.await(cmd, 3000);
        assertNotNull("no 0x" + Integer.toHexString(cmd), p);
        return ByteBuffer.wrap(p);
    }

    @Test
    public void notifiesChangesAndSendsPlainCommands() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "5000000000000001")) {
            Peer peer = device("5000000000000001").getPeer();
            ChangedNotifyCommand notify = new ChangedNotifyCommand(peer);
            assertEquals(ResultCode.SUCCESS, notify.sendChange(1));
            // Expected layout, as asserted: command code, the change id at offset 2, two zero
            // bytes, a length byte at offset 5 and that many payload bytes; with no payload two
            // zero bytes go out with length 2, while the three-byte form gives length 3.
            assertArrayEquals(new byte[] {0x01, 0x14, 1, 0, 0, 2, 0, 0}, next(rx, 0x114).array());
            notify.sendChange(3, new byte[] {9, 8, 7});
            assertArrayEquals(new byte[] {0x01, 0x14, 3, 0, 0, 3, 9, 8, 7}, next(rx, 0x114).array());
            notify.sendChange(4, (byte)7);
            // The single-byte form is only checked at offset 3, where its value appears.
            assertEquals(7, next(rx, 0x114).get(3));

            byte[] bytes = new byte[27];
            bytes[26] = 5;
            assertEquals(ResultCode.SUCCESS, new SendBytesCommand(peer).sendBytes(bytes));
            // The 27 bytes follow the command code with no header, so the last one, index 26,
            // lands at offset 2 + 26 = 28.
            assertEquals(5, next(rx, 0x146).get(28));
            byte[] block = new byte[128];
            block[0] = 6;
            new SendEdidBlockCommand(peer).sendBlock(block);
            ByteBuffer edid = next(rx, 0x344);
            // 134 = 2 command bytes + 4 header bytes + the 128-byte block, so block[0] sits at
            // offset 6.
            assertEquals(134, edid.capacity());
            assertEquals(6, edid.get(6));
            new SendGroupLoginCommand(peer).sendGroupLogin(new byte[16], "user", "pw");
            ByteBuffer group = next(rx, 0x268);
            // A 16-byte field fills offsets 2 to 17; the user name starts at 18 in a 32-byte
            // field, which puts the password at 18 + 32 = 50.
            assertEquals("user", new String(group.array(), 18, 4));
            assertEquals("pw", new String(group.array(), 50, 2));

            // The static builder returns the packet without sending it; its byte 18 holds the
            // third argument, and sending the same arguments must produce identical bytes.
            byte[] route = SessionRouteCommand.buildSessionRoute(new byte[8], new byte[] {1}, (byte)3, "s").getData();
            assertEquals(3, route[18]);
            new SessionRouteCommand(peer).sendSessionRoute(new byte[8], new byte[] {1}, (byte)3, "s");
            assertArrayEquals(route, next(rx, 0x130).array());

            new TargetStateCommand(peer).sendTargetState(5, true);
            // The target number goes out as a 4-byte big-endian int, followed by 1 for true.
            assertArrayEquals(new byte[] {0x02, 0x30, 0, 0, 0, 5, 1}, next(rx, 0x230).array());
            assertEquals(ResultCode.SUCCESS, new ThumbnailRequestCommand(peer).sendThumbnailSize());
            // The thumbnail size takes no arguments: 200 and 150 are sent as two big-endian
            // shorts.
            assertArrayEquals(new byte[] {0x03, 0x42, 0, 0, 0, (byte)200, 0, (byte)150}, next(rx, 0x342).array());
        }
    }

    @Test
    public void connectsAndWaitsForTheAnswer() throws Exception {
        try (DeviceStandIn tx = ManagerHarness.device(false, TX, "5100000000000001");
                DeviceStandIn rx = ManagerHarness.device(false, RX, "5100000000000002")) {
            Peer peer = device("5100000000000002").getPeer();
            Target target = ManagerFacade.getDeviceFactory().getTarget("5100000000000001");
            ConnectRequestCommand connect = new ConnectRequestCommand(peer);
            assertEquals(ResultCode.SUCCESS, connect.connect((byte)4, target, (byte)3, "sid"));
            ByteBuffer req = next(rx, 574);
            // Request 574 carries the target id at offsets 2 to 9, the fourth argument at offset
            // 10 and, at offset 43, 0x40 for an ordinary target but 0 for the CameraDevice below.
            assertEquals("5100000000000001", HexCodec.toHex(Arrays.copyOfRange(req.array(), 2, 10)));
            assertEquals(3, req.get(10));
            assertEquals(0x40, req.get(43));
            // The camera is built directly rather than looked up in the device factory, and its
            // own id goes into the request.
            CameraDevice cam = new CameraDevice("F000000000000009", "c", "", 1, (byte)2, "", 0, 0, 2, "", "", "", 0, "");
            connect.connect((byte)1, cam, (byte)1, "sid");
            req = next(rx, 574);
            assertEquals("F000000000000009", HexCodec.toHex(Arrays.copyOfRange(req.array(), 2, 10)));
            assertEquals(0, req.get(43));

            DisplayConfig dpy = new DisplayConfig();
            dpy.dimensionX = 2;
            dpy.dimensionY = 1;
            dpy.scaleMode = 1;
            ConnectViewCommand view = new ConnectViewCommand(peer);
            assertEquals(ResultCode.SUCCESS,
                    view.connectView(1, "sid", target, (byte)1, (byte)2, "admin", dpy, new Position(10, 20), null));
            ByteBuffer v = next(rx, 0x258);
            assertArrayEquals(new byte[] {1, (byte)0x82, 1, 0}, Arrays.copyOfRange(v.array(), 2, 6));
            assertEquals((byte)0x81, v.get(14));
            assertEquals(2, v.get(15));
            // The target id starts at offset 16, where the 168-byte target block counted below
            // begins.
            assertEquals("5100000000000001", HexCodec.toHex(Arrays.copyOfRange(v.array(), 16, 24)));
            // after the target (8 + 32 + 1 + 1 + 2 + 5 x 12 + 64 bytes): session, user, sizes and positions
            int at = 16 + 168;
            // Session id at 184, user name 32 bytes later at 216, then the position's x and y as
            // ints at 256 and 264; the packet ends 96 bytes after the session start, at 280.
            assertEquals("sid", new String(v.array(), at, 3));
            assertEquals("admin", new String(v.array(), at + 32, 5));
            assertEquals(10, v.getInt(at + 72));
            assertEquals(20, v.getInt(at + 80));
            assertEquals(at + 96, v.capacity());

            // a device that does not answer gives the timeout code
            rx.setQuiet(true);
            assertEquals(ResultCode.REQUEST_TIMEOUT, connect.connect((byte)1, target, (byte)1, "sid"));
            // With no answer getProperties returns null rather than an empty map.
            assertNull(new ReadPropertiesCommand(peer).getProperties());
        }
    }

    @Test
    public void readsPropertiesAndPins() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "5200000000000001")) {
            Peer peer = device("5200000000000001").getPeer();
            ReadPropertiesCommand read = new ReadPropertiesCommand(peer);
            assertEquals("5200000000000001", read.getProperties().get("id"));
            assertEquals("2", read.getPropertiesMode(true).get("type"));
            assertTrue(read.getPropertiesText("name").contains("name=dev5200000000000001"));
            CompletableFuture<ParamMap> got = new CompletableFuture<>();
            // The async form hands the parsed map to the callback, so completing the future with
            // it lets the test wait with a timeout.
            read.requestPropertiesAsync(false, got::complete);
            assertEquals("2", got.get(3, TimeUnit.SECONDS).get("type"));

            ParamMap pins = new PinValueCommand(peer).getPinProperties();
            assertEquals("1", pins.get("pin0"));
            assertEquals("0", pins.get("pin1"));
            assertEquals(4, pins.size());
        }
    }

    @Test
    public void answersOverlappingReadsInOrderAndNoneOnSilenceOrError() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "5400000000000001")) {
            Peer peer = device("5400000000000001").getPeer();
            rx.setQuiet(true);
            CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> new ReadPropertiesCommand(peer).getPropertiesText(null));
            // Waiting for each 514 request before starting the next read fixes the order in which
            // the two reads reach the device.
            next(rx, 514);
            CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> new ReadPropertiesCommand(peer).getPropertiesText(null));
            next(rx, 514);
            // Each R2S0 reply holds only a 2-byte rc and the text, so the first reply must go to
            // the first read and the second to the second.
            rx.send(515, false, "R2S0", (short)0, "answer=first");
            rx.send(515, false, "R2S0", (short)0, "answer=second");
            assertEquals("answer=first", first.get(3, TimeUnit.SECONDS));
            assertEquals("answer=second", second.get(3, TimeUnit.SECONDS));

            CompletableFuture<ParamMap> silent = new CompletableFuture<>();
            new ReadPropertiesCommand(peer).requestPropertiesAsync(false, silent::complete);
            // With no reply the callback still runs, with null, within the 8 seconds allowed here.
            assertNull(silent.get(8, TimeUnit.SECONDS));

            CompletableFuture<ParamMap> failed = CompletableFuture.supplyAsync(() -> new ReadPropertiesCommand(peer).getProperties());
            next(rx, 514);
            next(rx, 514);
            // An rc of 1 with empty text makes getProperties return an empty map, unlike the null
            // it returns on silence.
            rx.send(515, false, "R2S0", (short)1, "");
            assertTrue(failed.get(3, TimeUnit.SECONDS).isEmpty());
        }
    }

    @Test
    public void sendsListsToAReceiver() throws Exception {
        try (DeviceStandIn tx = ManagerHarness.device(false, TX, "5300000000000001");
                DeviceStandIn rx = ManagerHarness.device(false, RX, "0011223344556677")) {
            // login returns rc, session id and preferences, and index 1 is the session id the list
            // commands take; this receiver id is the one the data file already lists and the
            // harness extends.
            String sid = (String)login(rx, "admin", "admin", "")[1];
            Peer peer = device("0011223344556677").getPeer();
            new SendRxListCommand(peer).sendRxList(sid);
            // In these chunked payloads offset 2 holds the entry count, and at least one receiver
            // is listed.
            assertTrue(chunked(rx, 372).getShort(2) >= 1);
            new PresetListChangedCommand(peer).sendPresetList(sid);
            assertEquals(1, chunked(rx, 0x172).getShort(2));
            new TargetListChangedCommand(peer).sendTargetList("all");
            // The list sent for "all" matches the factory's current target count.
            assertEquals(ManagerFacade.getDeviceFactory().listTargets().length, chunked(rx, 0x170).getShort(2));

            TargetAccessArrayCommand access = new TargetAccessArrayCommand(peer);
            // A single target id gives one entry, its id at payload offsets 4 to 11; null sends
            // every target, and an empty string sends nothing within 300 ms.
            access.sendTargetAccessArray("5300000000000001", "test");
            ByteBuffer one = chunked(rx, 0x340);
            assertEquals(1, one.getShort(2));
            assertEquals("5300000000000001", HexCodec.toHex(Arrays.copyOfRange(one.array(), 4, 12)));
            access.sendTargetAccessArray(null, "test");
            assertEquals(ManagerFacade.getDeviceFactory().listTargets().length, chunked(rx, 0x340).getShort(2));
            access.sendTargetAccessArray("", "test");
            assertNull(rx.await(0x340, 300));

            BiTReceiverHolder holder = (BiTReceiverHolder)device("5300000000000001");
            holder.setStreamResolution1(0x07800438);
            // The resolution set on the holder is sent unchanged at offset 23, after the id at 2
            // to 9 and a 1 at offset 22, with -1 at offset 31.
            new ScreenResolutionCommand(peer).sendScreenResolution(holder);
            ByteBuffer res = next(rx, 0x148);
            assertEquals("5300000000000001", HexCodec.toHex(Arrays.copyOfRange(res.array(), 2, 10)));
            assertEquals(1, res.get(22));
            assertEquals(0x07800438, res.getInt(23));
            assertEquals(-1, res.getInt(31));

            // more than 170 targets: the first 170 in 0x116, all of them in 0x156; a list the
            // receiver already has is not sent again
            Target[] many = new Target[171];
            Arrays.fill(many, ManagerFacade.getDeviceFactory().getTarget("5300000000000001"));
            TargetListCommand list = new TargetListCommand(peer);
            list.sendTargets(many);
            assertEquals(170, next(rx, 0x116).getShort(2));
            assertEquals(171, chunked(rx, 0x156).getShort(2));
            list.sendTargets(many);
            assertNull(rx.await(0x116, 300));
        }
    }
}
