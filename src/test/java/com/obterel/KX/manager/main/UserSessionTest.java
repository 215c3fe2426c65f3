/*
 * Covers session handling for receivers and an SDK client. The tests log in, reuse a session after
 * reconnecting, log out, and kill sessions by user name or by receiver. They also list logged-in
 * users, bind a session to another receiver, and store workspace and receiver-state data. login
 * returns an array holding the result short at index 0, the session id at 1 and the preference
 * text at 2. Sessions are held by the session manager and bound to device objects, so most steps
 * check both getSession and getSessionId. Result 9 is SESSION_INVALID, as ResultCodeTest maps it.
 */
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

import com.obterel.KX.manager.messages.commands.GetRxLoginUsersCommand;
import com.obterel.KX.manager.messages.commands.KillRxSessionsCommand;

import device.Device;
import packet.format.PacketFormat;
import stubs.DeviceStandIn;

public class UserSessionTest {
    /**
     * Device type codes handed to ManagerHarness.device.
     */
    static final int RX = 2, TX = 1;

    @BeforeClass
    public static void start() throws Exception {
        ManagerHarness.start();
    }

    @Test
    public void logsInFromADesktopReceiver() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2000000000000011")) {
            Object[] r = login(rx, "admin", "admin", "");
            assertEquals((short)0, r[0]);
            String sid = (String)r[1];
            String prefs = (String)r[2];
            // Preferences arrive as newline-ended key=value lines; four are checked, and
            // cckmLogoutTimeout must be absent.
            assertTrue(prefs, prefs.contains("language=en\n") && prefs.contains("userType=1\n")
                    && prefs.contains("username=admin\n") && prefs.contains("osdTimeout=60\n"));
            assertFalse(prefs.contains("cckmLogoutTimeout"));
            // A successful login binds the session to the receiver's device object.
            assertEquals(sid, device("2000000000000011").getSessionId());

            // A wrong password gives 7, and an unknown user gives 3.
            assertEquals((short)7, login(rx, "admin", "wrong", "")[0]);
            assertEquals((short)3, login(rx, "nobody", "x", "")[0]);

            // a stale session gets the 0x352 notice; the old one is reused
            assertEquals((short)9, login(rx, "admin", "admin", "0123")[0]);
            // A stale session id fails with 9 even with good credentials, and the receiver is also
            // sent 0x352.
            assertNotNull(rx.await(0x352, 3000));
            try (DeviceStandIn again = ManagerHarness.device(false, RX, "2000000000000011")) {
                // A new connection with the same device id and empty credentials gets the earlier
                // session back rather than a new one.
                r = login(again, "", "", sid);
                assertEquals((short)0, r[0]);
                assertEquals(sid, r[1]);
            }
        }
    }

    @Test
    public void refusesUnmanagedOrNonDesktopDevices() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2000000000000012");
                DeviceStandIn sdk = ManagerHarness.device(true, RX, "2000000000000012")) {
            String sid = (String)login(rx, "operator", "operator", "")[1];
            // the SDK client reuses the device's session
            Object[] r = login(sdk, "", "", sid);
            assertEquals((short)0, r[0]);
            assertEquals((short)9, login(sdk, "", "", "0123")[0]);

            // After this 0x33A report, which is accepted with 0, an admin login on the receiver is
            // refused with 28.
            rx.send(0x33A, true, "S32D1D1D1D8X6D1A0[D1]", sid, (byte)2, (byte)0, (byte)1, new byte[8], (byte)0, new Object[0]);
            assertEquals(0, rc(rx.await(0x33B, 3000)));
            assertEquals((short)28, login(rx, "admin", "admin", "")[0]);
            // The pause lets the manager see the receiver's connection close; the SDK client's
            // login with the session then gets 28 as well.
            rx.close();
            Thread.sleep(200);
            assertEquals((short)28, login(sdk, "", "", sid)[0]);
        }
    }

    @Test
    public void logsOut() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2000000000000013")) {
            String sid = (String)login(rx, "admin", "admin", "")[1];
            rx.send(0x302, true, "S32", sid);
            // Logout answers 0, unbinds the session from the receiver and removes it from the
            // session manager; a second logout with it gets 9.
            assertEquals(0, rc(rx.await(0x303, 3000)));
            assertNull(device("2000000000000013").getSessionId());
            assertNull(ManagerFacade.getSessionManager().getSession(sid));
            rx.send(0x302, true, "S32", sid);
            assertEquals(9, rc(rx.await(0x303, 3000)));

            // While the device's upgrade phase is 1, logout gets no answer. The phase is set back
            // to 0 because the same device object serves the requests that follow, and they need
            // replies.
            device("2000000000000013").getUpgradeStatus().phase = 1;
            rx.send(0x302, true, "S32", sid);
            assertNull(rx.await(0x303, 300));
            device("2000000000000013").getUpgradeStatus().phase = 0;

            sid = (String)login(rx, "admin", "admin", "")[1];
            // 0x332 also logs out, and its reply carries the ended session id as UTF-8 text after
            // the four header bytes.
            rx.send(0x332, true, "S32", sid);
            byte[] reply = rx.await(0x333, 3000);
            assertEquals(0, rc(reply));
            assertEquals(sid, new String(reply, 4, reply.length - 4, StandardCharsets.UTF_8));
            assertNull(device("2000000000000013").getSessionId());

            // a session flagged onto this receiver and logged out from another one is unbound here
            try (DeviceStandIn r2 = ManagerHarness.device(false, RX, "2000000000000014")) {
                sid = (String)login(rx, "admin", "admin", "")[1];
                String operator = (String)login(r2, "operator", "operator", "")[1];
                // Flagging the operator session onto rx and then logging it out from r2 leaves rx
                // holding the admin session it had before the flag, not null.
                rx.send(0x252, true, "S32", operator);
                assertEquals(0, rc(rx.await(0x253, 3000)));
                r2.send(0x302, true, "S32", operator);
                assertEquals(0, rc(r2.await(0x303, 3000)));
                assertEquals(sid, device("2000000000000013").getSessionId());
            }
        }
    }

    @Test
    public void killsSessions() throws Exception {
        try (DeviceStandIn tx = ManagerHarness.device(false, TX, "2100000000000001");
                DeviceStandIn a = ManagerHarness.device(false, RX, "2100000000000002");
                DeviceStandIn b = ManagerHarness.device(false, RX, "2100000000000003");
                DeviceStandIn other = ManagerHarness.device(false, RX, "2100000000000004")) {
            // Three sessions: admin on a, operator on b, and admin on other.
            String sa = (String)login(a, "admin", "admin", "")[1];
            String sb = (String)login(b, "operator", "operator", "")[1];
            String so = (String)login(other, "admin", "admin", "")[1];

            // a transmitter outside every group kills nothing
            tx.send(0x284, true, "I4V2", 0, "admin".getBytes(), "admin".length());
            // The request still answers 0, although no session ends.
            assertEquals(0, rc(tx.await(0x285, 3000)));
            assertNotNull(ManagerFacade.getSessionManager().getSession(sa));

            // a receiver of the group: its group's admin sessions end, not the one outside it
            b.send(0x284, true, "I4V2", 0, "admin/x".getBytes(), "admin/x".length());
            // The text admin/x still ends sa and unbinds it from a.
            assertEquals(0, rc(b.await(0x285, 3000)));
            assertNull(ManagerFacade.getSessionManager().getSession(sa));
            assertNull(device("2100000000000002").getSessionId());
            assertNotNull(ManagerFacade.getSessionManager().getSession(sb));
            assertNotNull(ManagerFacade.getSessionManager().getSession(so));
            // * then ends the remaining operator session sb as well.
            b.send(0x284, true, "I4V2", 0, "*".getBytes(), "*".length());
            assertEquals(0, rc(b.await(0x285, 3000)));
            assertNull(ManagerFacade.getSessionManager().getSession(sb));

            // 0x312: the listed receivers' sessions end, but never the caller's own
            String sa2 = (String)login(a, "admin", "admin", "")[1];
            // other asks to end the sessions of a and of itself. a's new session ends and other's
            // survives, and the reply reports this with SELF_SESSION_NOT_KILLED rather than 0.
            KillRxSessionsCommand kill = new KillRxSessionsCommand();
            kill.devIds = new byte[][] {device("2100000000000002").getIdBytes(), device("2100000000000004").getIdBytes()};
            kill.sessionId = so;
            other.send(0x312, true, KillRxSessionsCommand.FMT_KILL_RX_SESSIONS, kill);
            assertEquals(ResultCode.SELF_SESSION_NOT_KILLED.getValue(), rc(other.await(0x313, 3000)));
            assertNull(ManagerFacade.getSessionManager().getSession(sa2));
            assertNotNull(ManagerFacade.getSessionManager().getSession(so));
        }
    }

    @Test
    public void listsLoginUsers() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2200000000000001");
                DeviceStandIn idle = ManagerHarness.device(false, RX, "2200000000000002")) {
            String sid = (String)login(rx, "operator", "operator", "")[1];
            GetRxLoginUsersCommand ask = new GetRxLoginUsersCommand();
            ask.devIds = new byte[][] {device("2200000000000001").getIdBytes()};
            ask.sessionId = sid;
            rx.send(0x314, true, GetRxLoginUsersCommand.FMT_GET_RX_LOGINUSERS, ask);
            ByteBuffer reply = chunked(rx, 0x315);
            // Each relative getShort advances the position by two, so these read result 0 and then
            // count 1.
            assertEquals(0, reply.getShort());
            assertEquals(1, reply.getShort());
            // Record fields by offset: the receiver id at 4, an eight-byte id at 44, the user name
            // at 52 (eight bytes for operator), and byte 84 equal to 2.
            assertEquals("2200000000000001", util.HexCodec.toHex(Arrays.copyOfRange(reply.array(), 4, 12)));
            assertEquals("0000000000000002", util.HexCodec.toHex(Arrays.copyOfRange(reply.array(), 44, 52)));
            assertEquals("operator", new String(reply.array(), 52, 8));
            assertEquals(2, reply.get(84));

            // No one is logged in on idle, so asking about it, even with the operator's session,
            // gets DEVICE_NOT_FOUND.
            ask.devIds = new byte[][] {device("2200000000000002").getIdBytes()};
            idle.send(0x314, true, GetRxLoginUsersCommand.FMT_GET_RX_LOGINUSERS, ask);
            assertEquals(ResultCode.DEVICE_NOT_FOUND.getValue(), rc(idle.await(0x315, 3000)));
        }
    }

    @Test
    public void sessionFlagBindsAValidSession() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2300000000000001");
                DeviceStandIn other = ManagerHarness.device(false, RX, "2300000000000002")) {
            String sid = (String)login(rx, "admin", "admin", "")[1];
            // Flagging a valid session from another receiver binds it there too; a stale id gets
            // 9.
            other.send(0x252, true, "S32", sid);
            assertEquals(0, rc(other.await(0x253, 3000)));
            assertEquals(sid, device("2300000000000002").getSessionId());
            other.send(0x252, true, "S32", "0123");
            assertEquals(9, rc(other.await(0x253, 3000)));
        }
    }

    @Test
    public void storesAndListsWorkspaceData() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2400000000000001")) {
            rx.send(0x338, true, "S32I2V2", "", (short)0, new byte[] {0, 0, 0, 9}, 4);
            // Type 0 without a session is answered with 1.
            assertEquals(1, rc(rx.await(0x339, 3000)));
            // other data needs a logged-in user
            rx.send(0x338, true, "S32I2V2", "", (short)0x8000, new byte[] {0, 0, 0, 3, 5, 1, 2}, 7);
            assertNull(rx.await(0x339, 300));

            String sid = (String)login(rx, "admin", "admin", "")[1];
            // Once logged in, a type 0 upload and a one-byte 0x8001 upload are both accepted with
            // 0.
            rx.send(0x338, true, "S32I2V2", sid, (short)0, new byte[] {0, 0, 0, 5, 5, 1, 2}, 7);
            assertEquals(0, rc(rx.await(0x339, 3000)));
            rx.send(0x338, true, "S32I2V2", sid, (short)0x8001, new byte[] {3}, 1);
            assertEquals(0, rc(rx.await(0x339, 3000)));
            // a screenshot needs no user
            rx.send(0x338, true, "S32I2V2", "", (short)0x8000, new byte[] {0, 0, 0, 2, 0x10, 7}, 6);
            assertEquals(0, rc(rx.await(0x339, 3000)));

            // Asking with 5 returns exactly 5, 0, 0, 0, then 1 and 2 from the type 0 upload and
            // the 3 sent with 0x8001.
            rx.send(0x334, true, "D1X3S32", (byte)5, sid);
            ByteBuffer list = chunked(rx, 0x335);
            assertArrayEquals(new byte[] {5, 0, 0, 0, 1, 2, 3}, list.array());
            // A stale session gets USER_NOT_EXIST here, not SESSION_INVALID.
            rx.send(0x334, true, "D1X3S32", (byte)5, "0123");
            assertEquals(ResultCode.USER_NOT_EXIST.getValue(), rc(rx.await(0x335, 3000)));
        }
    }

    @Test
    public void storesReceiverState() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2500000000000001");
                DeviceStandIn sdk = new DeviceStandIn("127.0.0.1", ManagerHarness.sdkPort)) {
            String sid = (String)login(rx, "admin", "admin", "")[1];
            // The state report is accepted and forwarded to the SDK client as a 0x406 event with
            // 328 at offset 2 and the receiver's id in its text.
            rx.send(0x33A, true, "S32D1D1D1D8X6D1A0[D1]", sid, (byte)1, (byte)3, (byte)2, new byte[8], (byte)1, new Object[0]);
            assertEquals(0, rc(rx.await(0x33B, 3000)));
            byte[] event = sdk.await(0x406, 3000);
            assertEquals(328, ByteBuffer.wrap(event).getShort(2));
            assertTrue(new String(event).contains("2500000000000001"));

            // The cast passes the empty array as one argument rather than as the varargs list
            // itself. The report leaves zero entries stored for this session and receiver.
            rx.send(0x33E, false, "X2A0[D1]", (Object)new Object[0]);
            Thread.sleep(200);
            assertEquals(0, ManagerFacade.getMrStatusStore().get(sid, "2500000000000001").length);
        }
    }
}
