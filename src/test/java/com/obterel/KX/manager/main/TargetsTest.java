package com.obterel.KX.manager.main;

import static com.obterel.KX.manager.main.ManagerHarness.chunked;
import static com.obterel.KX.manager.main.ManagerHarness.device;
import static com.obterel.KX.manager.main.ManagerHarness.login;
import static com.obterel.KX.manager.main.ManagerHarness.rc;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.messages.commands.GetRxConnectionsByTargetCommand;
import com.obterel.KX.manager.messages.commands.GetRxConnectionsCommand;
import com.obterel.KX.manager.messages.commands.GroupActionCommand;
import com.obterel.KX.manager.messages.commands.TargetActivesRequestCommand;

import stubs.DeviceStandIn;
import util.HexCodec;

public class TargetsTest {
    /**
     * Device type codes; a receiver created with 2 reports type=2 among its properties in the
     * group-action test.
     */
    static final int RX = 2, TX = 1;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared harness once before any test in this class.
        ManagerHarness.start();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so substring searches see the raw reply bytes, binary
     * ids and keys included.
     */
    static String text(ByteBuffer b) {
        return new String(b.array(), StandardCharsets.ISO_8859_1);
    }

    static byte[] id(String hex) {
        return HexCodec.hexToBytes(hex);
    }

    /** Opens (mode 1) or closes (mode 0) streams from a receiver to a target, as a device reports it with 0x126. */
    static void connect(DeviceStandIn from, String rx, String target, int streams, int mode, String sid) throws Exception {
        from.send(0x126, false, "D8D8D1D1D1S32", id(rx), id(target), (byte)streams, (byte)mode, (byte)0, sid);
        // Nothing is awaited after the report, so the pause gives the manager time to apply it
        // before the caller inspects state.
        Thread.sleep(200);
    }

    @Test
    public void listsTargetsWithTheReceiversAccess() throws Exception {
        try (DeviceStandIn tx = ManagerHarness.device(false, TX, "3000000000000001");
                DeviceStandIn rx = ManagerHarness.device(false, RX, "3000000000000002");
                DeviceStandIn rx2 = ManagerHarness.device(false, RX, "3000000000000003")) {
            String sid = (String)login(rx, "admin", "admin", "")[1];
            connect(tx, "3000000000000002", "3000000000000001", 1, 1, sid);
            // One open stream, stream 1, shows as connection status code 1 on the target.
            assertEquals(1, ManagerFacade.getDeviceFactory().getTarget("3000000000000001").getConnStatus().getCode());

            Thread.sleep(300);
            rx.send(0x306, true, "S32", sid);
            ByteBuffer list = chunked(rx, 0x307);
            // Result 0 comes first, then the target count at offset 2, which sizes the payload:
            // with 3 targets it must be 4 + 3 × 168 = 508 bytes.
            assertEquals(0, list.getShort(0));
            // 168 bytes a target, whether its transmitters are on line or not
            assertEquals(4 + 168 * list.getShort(2), list.capacity());
            // The open main stream appears in the list text as Connected [Main].
            assertTrue(text(list).contains("Connected [Main]"));
            assertTrue(text(list).contains("[Main+Sub]two sources"));
            // a powered-on receiver is synced after the reply
            assertNotNull(rx.await(0x116, 3000));
            assertNotNull(rx.await(0x156, 3000));

            // A second receiver that lists with the same session id becomes bound to that session.
            rx2.send(0x306, true, "S32", sid);
            chunked(rx2, 0x307);
            assertEquals(sid, device("3000000000000003").getSessionId());
            // An unknown session id gets SESSION_INVALID, which ResultCodeTest maps to 9.
            rx.send(0x306, true, "S32", "0123");
            assertEquals(ResultCode.SESSION_INVALID.getValue(), rc(rx.await(0x307, 3000)));

            // 0x126 with mode 0 closes, and so does 0x128; 0x108 is only accepted
            connect(tx, "3000000000000002", "3000000000000001", 3, 1, sid);
            // The status code follows the open stream bits. Opening 3 gives 3, and closing 2 then
            // leaves 3 with bit 2 cleared, that is 1.
            assertEquals(3, ManagerFacade.getDeviceFactory().getTarget("3000000000000001").getConnStatus().getCode());
            connect(tx, "3000000000000002", "3000000000000001", 2, 0, sid);
            assertEquals(1, ManagerFacade.getDeviceFactory().getTarget("3000000000000001").getConnStatus().getCode());
            // 0x108 is sent expecting no 0x109 back within 200 ms.
            tx.send(0x108, true, "D8D8D1S32", id("3000000000000002"), id("3000000000000001"), (byte)1, sid);
            assertNull(tx.await(0x109, 200));
            // 0x128 closes stream 1, the last one open, so the status drops to 0.
            tx.send(0x128, false, "D8D8D1S32", id("3000000000000002"), id("3000000000000001"), (byte)1, sid);
            Thread.sleep(200);
            assertEquals(0, ManagerFacade.getDeviceFactory().getTarget("3000000000000001").getConnStatus().getCode());
        }
    }

    @Test
    public void listsAesKeysAndCameras() throws Exception {
        try (DeviceStandIn tx = ManagerHarness.device(false, TX, "3100000000000001");
                DeviceStandIn rx = ManagerHarness.device(false, RX, "3100000000000002")) {
            String sid = (String)login(rx, "admin", "admin", "")[1];
            // A 32-byte key is set straight on the transmitter's holder, with no report sent, and
            // the key list must return it.
            byte[] key = new byte[32];
            Arrays.fill(key, (byte)0x5A);
            ((device.BiTReceiverHolder)device("3100000000000001")).setAesKey(key);
            Thread.sleep(300);
            rx.send(0x31C, true, "S32", sid);
            ByteBuffer keys = chunked(rx, 0x31D);
            assertEquals(0, keys.getShort(0));
            int n = keys.getShort(2);
            // Each key record is 40 bytes, the eight-byte id followed by the 32-byte key, as the
            // contains check spells out. So n keys make 4 + 40 × n bytes.
            assertEquals(4 + 40 * n, keys.array().length);
            assertTrue(text(keys).contains(new String(id("3100000000000001"), StandardCharsets.ISO_8859_1)
                    + new String(key, StandardCharsets.ISO_8859_1)));
            // As with the target list, the receiver gets a 0x116 after the reply.
            assertNotNull(rx.await(0x116, 3000));

            rx.send(0x316, true, "S32", sid);
            ByteBuffer cams = chunked(rx, 0x317);
            // Exactly one camera is expected, and its record is cut out after the four header
            // bytes.
            assertEquals(1, cams.getShort(2));
            ByteBuffer cam = ByteBuffer.wrap(Arrays.copyOfRange(cams.array(), 4, cams.array().length));
            // A camera record is 344 bytes. The asserts pin fields by offset: byte 0, the
            // eight-byte id at 4, the name at 12, byte 45, the short at 46, an IPv4 address at 48,
            // the short at 64, and the shorts at 130 and 132.
            assertEquals(344, cam.capacity());
            assertEquals(3, cam.get(0));
            assertEquals("F000000000000001", HexCodec.toHex(Arrays.copyOfRange(cam.array(), 4, 12)));
            assertEquals("lobby", new String(cam.array(), 12, 5));
            assertEquals(0x07, cam.get(45));
            // The cast makes 0xC000 a negative short, matching the signed value getShort returns.
            assertEquals((short)0xC000, cam.getShort(46));
            assertArrayEquals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(cam.array(), 48, 52));
            assertEquals(554, cam.getShort(64));
            assertEquals(1280, cam.getShort(130));
            assertEquals(720, cam.getShort(132));
            assertTrue(text(cam).contains("[Main+Sub]lobby camera"));
        }
    }

    @Test
    public void listsPresetsAndDisconnectsThem() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "0011223344556677");
                DeviceStandIn stranger = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort)) {
            // Two sessions share one receiver. The admin lists one preset, whose text contains
            // wall, and the operator lists none.
            String admin = (String)login(rx, "admin", "admin", "")[1];
            String operator = (String)login(rx, "operator", "operator", "")[1];
            rx.send(0x308, true, "S32", admin);
            ByteBuffer presets = chunked(rx, 0x309);
            assertEquals(1, presets.getShort(2));
            assertTrue(text(presets).contains("wall"));
            rx.send(0x308, true, "S32", operator);
            assertEquals(0, chunked(rx, 0x309).getShort(2));
            // stranger is connected directly and never announced itself with 0x200, so even with
            // the admin's session it gets PRESET_DOES_NOT_EXIST.
            stranger.send(0x308, true, "S32", admin);
            assertEquals(ResultCode.PRESET_DOES_NOT_EXIST.getValue(), rc(stranger.await(0x309, 3000)));

            // The open stream gives the admin session a connection that the preset request can
            // remove.
            connect(rx, "0011223344556677", "E000000000000001", 1, 1, admin);
            // Preset 0000000000000101 with last byte 0 succeeds and leaves the admin session with
            // no connections.
            rx.send(0x240, true, "D12D8S32D1X1", new byte[12], id("0000000000000101"), admin, (byte)0);
            assertEquals(0, rc(rx.await(0x241, 3000)));
            assertEquals(0, ManagerFacade.getConnectionManager().getConnections(admin).length);
            rx.send(0x240, true, "D12D8S32D1X1", new byte[12], id("0000000000000999"), admin, (byte)0);
            assertEquals(ResultCode.PRESET_DOES_NOT_EXIST.getValue(), rc(rx.await(0x241, 3000)));
            // The same preset with last byte 0x40 still succeeds and also removes the admin
            // session.
            rx.send(0x240, true, "D12D8S32D1X1", new byte[12], id("0000000000000101"), admin, (byte)0x40);
            assertEquals(0, rc(rx.await(0x241, 3000)));
            assertNull(ManagerFacade.getSessionManager().getSession(admin));
        }
    }

    @Test
    public void listsReceiversAndTheirConnections() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "3200000000000001");
                DeviceStandIn rx2 = ManagerHarness.device(false, RX, "3200000000000002");
                DeviceStandIn sdk = ManagerHarness.device(true, RX, "3200000000000001")) {
            String sid = (String)login(rx, "admin", "admin", "")[1];
            sdk.send(0x310, true, "S32", sid);
            assertTrue(chunked(sdk, 0x311).getShort(2) >= 2);
            rx.send(0x310, true, "S32", sid);
            ByteBuffer own = chunked(rx, 0x311);
            assertEquals(1, own.getShort(2));
            assertEquals("3200000000000001", HexCodec.toHex(Arrays.copyOfRange(own.array(), 4, 12)));
            rx.send(0x310, true, "S32", "no such session");
            assertEquals(ResultCode.SESSION_INVALID.getValue(), rc(rx.await(0x311, 3000)));

            // Two stream reports, one per receiver, give the session two connections for the
            // filters below.
            connect(rx, "3200000000000001", "E000000000000001", 1, 1, sid);
            connect(rx2, "3200000000000002", "3200000000000009", 1, 1, sid);
            // The command object is reused, and only devIds changes between requests.
            GetRxConnectionsCommand byRx = new GetRxConnectionsCommand();
            byRx.sessionId = sid;
            byRx.devIds = new byte[][] {id("3200000000000002")};
            rx.send(0x318, true, GetRxConnectionsCommand.FMT_GET_RX_CONNECTIONS, byRx);
            ByteBuffer conns = chunked(rx, 0x319);
            assertEquals(1, conns.getShort(2));
            // Filtering by rx2 returns its one connection, with the receiver id at offsets 16 to
            // 23.
            assertEquals("3200000000000002", HexCodec.toHex(Arrays.copyOfRange(conns.array(), 16, 24)));
            // An empty id list applies no filter and returns both connections.
            byRx.devIds = new byte[0][];
            rx.send(0x318, true, GetRxConnectionsCommand.FMT_GET_RX_CONNECTIONS, byRx);
            assertEquals(2, chunked(rx, 0x319).getShort(2));
            // An id with no receiver behind it gets DEVICE_NOT_FOUND.
            byRx.devIds = new byte[][] {id("3200000000000007")};
            rx.send(0x318, true, GetRxConnectionsCommand.FMT_GET_RX_CONNECTIONS, byRx);
            assertEquals(ResultCode.DEVICE_NOT_FOUND.getValue(), rc(rx.await(0x319, 3000)));

            // from the SDK: a target that is not bound matches by the Tx id of an active stream
            GetRxConnectionsByTargetCommand byTarget = new GetRxConnectionsByTargetCommand();
            byTarget.sessionId = sid;
            byTarget.devIds = new byte[][] {id("1000000000000002")};
            sdk.send(0x31A, true, GetRxConnectionsByTargetCommand.FMT_GET_RX_CONNECTIONS, byTarget);
            ByteBuffer byTx = chunked(sdk, 0x31B);
            assertEquals(1, byTx.getShort(2));
            // In these records the receiver id sits at offset 16 and the target id at offset 24.
            assertEquals("E000000000000001", HexCodec.toHex(Arrays.copyOfRange(byTx.array(), 24, 32)));
            // the all-devices id asks for every connection of the session
            byTarget.devIds = new byte[][] {id("FFFFFFFFFFFFFFFF")};
            sdk.send(0x31A, true, GetRxConnectionsByTargetCommand.FMT_GET_RX_CONNECTIONS, byTarget);
            assertEquals(2, chunked(sdk, 0x31B).getShort(2));
            byTarget.devIds = new byte[][] {id("1000000000000012")};
            sdk.send(0x31A, true, GetRxConnectionsByTargetCommand.FMT_GET_RX_CONNECTIONS, byTarget);
            assertEquals(ResultCode.DEVICE_NOT_FOUND.getValue(), rc(sdk.await(0x31B, 3000)));
            // from a device: its own connections
            rx2.send(0x31A, true, GetRxConnectionsByTargetCommand.FMT_GET_RX_CONNECTIONS, byTarget);
            // The device's request still carries the id that gave DEVICE_NOT_FOUND to the SDK, yet
            // the device gets its one connection, so that id list does not apply to it.
            ByteBuffer mine = chunked(rx2, 0x31B);
            assertEquals(1, mine.getShort(2));
            assertEquals("3200000000000002", HexCodec.toHex(Arrays.copyOfRange(mine.array(), 16, 24)));
        }
    }

    @Test
    public void sendsTargetActives() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "3300000000000001")) {
            TargetActivesRequestCommand ask = new TargetActivesRequestCommand();
            // An empty session id is accepted here, and the answer comes as a 0x116 message.
            ask.sessionId = "";
            ask.devIds = new byte[][] {id("E000000000000001")};
            rx.send(0x31E, false, TargetActivesRequestCommand.FMT_TARGET_ACTIVES_REQUEST, ask);
            byte[] one = rx.await(0x116, 3000);
            // The count at offset 2 matches the one id asked for.
            assertEquals(1, ByteBuffer.wrap(one).getShort(2));
            // With no ids, the count equals the number of targets the device factory lists.
            ask.devIds = new byte[0][];
            rx.send(0x31E, false, TargetActivesRequestCommand.FMT_TARGET_ACTIVES_REQUEST, ask);
            byte[] all = rx.await(0x116, 3000);
            assertEquals(ManagerFacade.getDeviceFactory().listTargets().length, ByteBuffer.wrap(all).getShort(2));
        }
    }

    @Test
    public void performsGroupActionsAndReadsProperties() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "3400000000000001");
                DeviceStandIn other = ManagerHarness.device(false, RX, "3400000000000002")) {
            GroupActionCommand action = new GroupActionCommand();
            // Operation 5 with short parameter 6 is aimed at the other receiver. That receiver
            // gets a 596 message with the operation at offset 2 and the parameter at offset 4.
            action.devIds = new byte[][] {id("3400000000000002")};
            action.operation = 5;
            action.shortParam = 6;
            action.longParam = new byte[] {1};
            action.sessionId = "s";
            rx.send(0x256, true, GroupActionCommand.FMT_GENERAL_GROUP_ACTION, action);
            assertEquals(0, rc(rx.await(0x257, 3000)));
            byte[] op = other.await(596, 3000);
            assertEquals(5, ByteBuffer.wrap(op).getShort(2));
            assertEquals(6, ByteBuffer.wrap(op).getShort(4));
            // An id with no device behind it gets DEVICE_NOT_FOUND instead of 0.
            action.devIds = new byte[][] {id("3400000000000009")};
            rx.send(0x256, true, GroupActionCommand.FMT_GENERAL_GROUP_ACTION, action);
            assertEquals(ResultCode.DEVICE_NOT_FOUND.getValue(), rc(rx.await(0x257, 3000)));

            // Property request 0x222 for G_all returns result 0 and key=value lines. The other
            // receiver, created with type 2, reports its name as dev followed by its id.
            rx.send(0x222, true, "D8S0S32", id("3400000000000002"), "G_all", "s");
            byte[] props = rx.await(0x223, 3000);
            assertEquals(0, rc(props));
            assertTrue(new String(props).contains("id=3400000000000002\nname=dev3400000000000002\ntype=2"));
            // An unknown device gets FAIL here, not DEVICE_NOT_FOUND.
            rx.send(0x222, true, "D8S0S32", id("3400000000000009"), "G_all", "s");
            assertEquals(ResultCode.FAIL.getValue(), rc(rx.await(0x223, 3000)));
        }
    }

    @Test
    public void sendsOperationsByAddress() throws Exception {
        try (DeviceStandIn rx = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort);
                DeviceStandIn tx = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort)) {
            rx.send(0x200, false, "I2I4I4D8S32D4", RX, 1, 1, id("3500000000000001"), "r", new byte[] {127, 0, 0, 77});
            tx.send(0x200, false, "I2I4I4D8S32D4", TX, 1, 1, id("3500000000000002"), "t", new byte[] {127, 0, 0, 78});
            // The pause lets both announcements land before any address is looked up.
            Thread.sleep(500);
            // 0x26E picks the device by address. .77 is the sender itself, which gets a 596 with 9
            // at offset 2 and the value 3 at offset 4.
            rx.send(0x26E, false, "X4D4D1", new byte[] {127, 0, 0, 77}, (byte)3);
            byte[] op = rx.await(596, 3000);
            assertEquals(9, ByteBuffer.wrap(op).getShort(2));
            assertEquals(3, ByteBuffer.wrap(op).getShort(4));
            // .78 routes the value 4 to the transmitter; .79 matches no device, so nothing comes
            // back.
            rx.send(0x26E, false, "X4D4D1", new byte[] {127, 0, 0, 78}, (byte)4);
            assertEquals(4, ByteBuffer.wrap(tx.await(596, 3000)).getShort(4));
            rx.send(0x26E, false, "X4D4D1", new byte[] {127, 0, 0, 79}, (byte)4);
            assertNull(rx.await(596, 300));
        }
    }
}
