package com.obterel.KX.manager.main;

import static com.obterel.KX.manager.main.ManagerHarness.device;
import static com.obterel.KX.manager.main.ManagerHarness.rc;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.messages.commands.EventCommand;
import com.obterel.KX.manager.messages.commands.MultiRedundancyCommand;
import com.obterel.KX.manager.messages.commands.SendBytesCommand;

import core.KeServerDevice;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import host.HostSettings;
import stubs.DeviceStandIn;

public class ManagerTest {
    /**
     * MANAGER is the type code that registers as a KeServerDevice.
     */
    static final int RX = 2, TX = 1, MANAGER = 8;

    @BeforeClass
    public static void start() throws Exception {
        ManagerHarness.start();
    }

    /**
     * Writes a private HostSettings field on the live manager's instance by reflection; the change
     * lasts for all later tests until it is set back.
     */
    static void setSetting(String name, Object value) throws Exception {
        Field f = HostSettings.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(ManagerFacade.getHostSettings(), value);
    }

    @Test
    public void listensOnBothPortsAndRefusesABadDataFile() throws Exception {
        // Opening and closing a socket on each port shows that both accept connections.
        new Socket("127.0.0.1", ManagerHarness.devicePort).close();
        new Socket("127.0.0.1", ManagerHarness.sdkPort).close();

        // Runs ManagerFacade's main in a separate JVM with the same classpath and a missing data
        // file, so its exit code and output can be checked without stopping this manager.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ManagerFacade.class.getName(), "/no/such/file.json")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("data file /no/such/file.json not found"));
    }

    @Test
    public void registersEachKindAndBeats() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "1000000000000001");
                DeviceStandIn tx = ManagerHarness.device(false, TX, "1000000000000002");
                DeviceStandIn ke = ManagerHarness.device(false, MANAGER, "1000000000000003");
                DeviceStandIn quiet = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort)) {
            // Each announced type code maps to its own device class: RX to MrDevice, TX to
            // BiTReceiverHolder, MANAGER to KeServerDevice.
            assertTrue(device("1000000000000001") instanceof MrDevice);
            assertTrue(device("1000000000000002") instanceof BiTReceiverHolder);
            assertTrue(device("1000000000000003") instanceof KeServerDevice);

            // no response expected: registered, but not answered
            quiet.setQuiet(true);
            // Announced with false as its last argument and kept quiet, this device gets a 0x218
            // heartbeat but no 0x201 reply; it is registered yet not powered on.
            quiet.announce(RX, "1000000000000004", "q", false);
            assertNotNull(quiet.await(0x218, 3000));
            assertNull(quiet.await(0x201, 100));
            assertFalse(device("1000000000000004").isPowerOn());

            byte[] beat = rx.await(0x218, 3000);
            assertNotNull(beat);
            Thread.sleep(200);
            assertTrue(device("1000000000000001").isPowerOn());

            // an unknown type is refused
            quiet.announce(0x33, "1000000000000005", "x", true);
            // The 0x201 reply to an unknown type carries FAIL as its rc, and nothing is
            // registered.
            assertEquals(ResultCode.FAIL.getValue(), rc(quiet.await(0x201, 3000)));
            assertNull(device("1000000000000005"));
        }
    }

    @Test
    public void answersWithTheManagersVersion() throws Exception {
        try (DeviceStandIn rx = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort)) {
            rx.announce(RX, "1100000000000001", "r", true);
            ByteBuffer reply = ByteBuffer.wrap(rx.await(0x201, 3000));
            // rc 0 sits at offset 2; the reply also gives the manager's loopback address at
            // offsets 54 to 57 and its device port as a 2-byte value at 58 and again at 74.
            assertEquals(0, reply.getShort(2));
            // manager type, management mode (4); a receiver that must log in gets no 0x01
            assertEquals(device.DeviceFactory.TYPE_MANAGER | 4, reply.getShort(4));
            byte[] ip = Arrays.copyOfRange(reply.array(), 54, 58);
            assertArrayEquals(InetAddress.getByName("127.0.0.1").getAddress(), ip);
            // Masking with 0xFFFF reads the port as unsigned, since getShort returns a port above
            // 32767 as a negative number.
            assertEquals(ManagerHarness.devicePort, reply.getShort(58) & 0xFFFF);
            assertEquals(ManagerHarness.devicePort, reply.getShort(74) & 0xFFFF);
        }
    }

    @Test
    public void loadingFactoryBlocksTheConnection() throws Exception {
        // While the manager is uninitialized and the factory loading, an announce gets no reply;
        // clearing both flags does not unblock this connection, as the second announce on it still
        // gets none and the device stays unregistered.
        ManagerFacade.getInstance().initialized = false;
        ManagerFacade.getDeviceFactory().setLoading(true);
        try (DeviceStandIn rx = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort)) {
            rx.announce(RX, "1200000000000001", "r", true);
            assertNull(rx.await(0x201, 300));
            ManagerFacade.getInstance().initialized = true;
            ManagerFacade.getDeviceFactory().setLoading(false);
            rx.announce(RX, "1200000000000001", "r", true);
            assertNull(rx.await(0x201, 300));
            assertNull(device("1200000000000001"));
        } finally {
            // Restoring both flags here keeps a failed assertion from leaving the shared manager
            // blocked for later tests.
            ManagerFacade.getInstance().initialized = true;
            ManagerFacade.getDeviceFactory().setLoading(false);
        }
    }

    @Test
    public void sdkPortOnlyLooksUpDevices() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "1300000000000001");
                DeviceStandIn sdk = new DeviceStandIn("127.0.0.1", ManagerHarness.sdkPort)) {
            // The SDK port registers nothing: an unknown id gets no reply, while an id already
            // registered through the device port gets rc 0.
            sdk.announce(RX, "1300000000000002", "unknown", true);
            assertNull(sdk.await(0x201, 300));
            assertNull(device("1300000000000002"));
            sdk.announce(RX, "1300000000000001", "known", true);
            assertEquals(0, rc(sdk.await(0x201, 3000)));
            // Unlike the device port, where a heartbeat arrives within 3 seconds, the SDK
            // connection gets no 0x218.
            assertNull(sdk.await(0x218, 2500));
        }
    }

    @Test
    public void deviceInfoIsParsedAndNotAnswered() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "1400000000000001")) {
            // Both device info packets are accepted without a 0x123 or 0x125 answer; the second
            // wait is short because the first already spent 300 ms.
            rx.send(0x122, true, "I2I4I4D8S32D4", 2, 1, 1, new byte[8], "i", new byte[4]);
            rx.send(0x124, true, "I2I4I4D8S32D4", 2, 1, 1, new byte[8], "i", new byte[4]);
            assertNull(rx.await(0x123, 300));
            assertNull(rx.await(0x125, 10));
        }
    }

    /** Whether a 0x120 naming this manager host and group starts a discovery round. */
    static boolean discovers(DeviceStandIn dev, DatagramSocket udp, String host, String group) throws Exception {
        // Fields in order: type RX, two ints, an 8-byte block, a name, a 4-byte block, another
        // 8-byte block, the IPv4 host address and the group name.
        dev.send(0x120, false, "I2I4I4D8S32D4D8D4S32", RX, 1, 1, new byte[8], "d", new byte[4], new byte[8],
                InetAddress.getByName(host).getAddress(), group);
        try {
            // A round shows up as a UDP datagram starting with 0x121 on the discovery port; the
            // 500 ms socket timeout turns "no round" into false.
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            udp.receive(p);
            assertEquals(0x121, ByteBuffer.wrap(p.getData()).getShort());
            return true;
        } catch (java.net.SocketTimeoutException e) {
            return false;
        }
    }

    @Test
    public void versionAnnouncementsStartDiscovery() throws Exception {
        try (DeviceStandIn dev = ManagerHarness.device(false, RX, "1500000000000001");
                DatagramSocket udp = new DatagramSocket(ManagerHarness.discoveryPort, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(500);
            assertTrue(discovers(dev, udp, "0.0.0.0", ""));
            assertTrue(discovers(dev, udp, "127.0.0.1", "other"));
            assertTrue(discovers(dev, udp, "127.0.0.9", "group1"));
            assertTrue(discovers(dev, udp, "127.0.0.2", ""));
            assertFalse(discovers(dev, udp, "127.0.0.2", "other"));
            assertFalse(discovers(dev, udp, "127.0.0.9", ""));
            // anyGroupAllowed lets the foreign group through, while managerMode 2 stops rounds
            // even for 0.0.0.0.
            setSetting("anyGroupAllowed", true);
            assertTrue(discovers(dev, udp, "127.0.0.2", "other"));
            setSetting("managerMode", 2);
            assertFalse(discovers(dev, udp, "0.0.0.0", ""));
        } finally {
            // Put back so later tests run with anyGroupAllowed false and managerMode 1.
            setSetting("anyGroupAllowed", false);
            setSetting("managerMode", 1);
        }
    }

    @Test
    public void answersHeartbeatsFromDevices() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "1600000000000001")) {
            rx.setQuiet(true);
            device("1600000000000001").setPowerOn(false);
            // Expected time in seconds: Unix seconds less a fixed epoch offset, plus the HexCodec
            // time offset; the reply may differ from it by up to 2 seconds.
            long now = System.currentTimeMillis() / 1000 - 946684800L + util.HexCodec.getTimeOffset();
            rx.send(0x218, true, "I4I8", 77, 0L);
            ByteBuffer reply = ByteBuffer.wrap(rx.await(0x219, 3000));
            assertEquals(0, reply.getShort(2));
            assertEquals(77, reply.getInt(4));
            assertTrue(Math.abs(reply.getLong(8) - now) <= 2);
            assertTrue(device("1600000000000001").isPowerOn());
        }
    }

    @Test
    public void fastHeartbeatCapsTheIdleTime() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "1700000000000001")) {
            Device dev = device("1700000000000001");
            dev.setPowerOn(false);
            assertEquals(10000, dev.getPeer().getAppConnection().getMaxIdleTime());
            // A 0x228 with 0 in its short field powers the device on but leaves the 10000 ms idle
            // limit, while 5 lowers it to 1000 ms.
            rx.send(0x228, false, "I4I2", 0, (short)0);
            Thread.sleep(200);
            assertTrue(dev.isPowerOn());
            assertEquals(10000, dev.getPeer().getAppConnection().getMaxIdleTime());
            rx.send(0x228, false, "I4I2", 0, (short)5);
            Thread.sleep(200);
            assertEquals(1000, dev.getPeer().getAppConnection().getMaxIdleTime());
        }
    }

    @Test
    public void eventsAreAnsweredAndPassedOn() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "1800000000000001");
                DeviceStandIn sdk = new DeviceStandIn("127.0.0.1", ManagerHarness.sdkPort);
                DeviceStandIn stranger = new DeviceStandIn("127.0.0.1", ManagerHarness.devicePort)) {
            // An event from a registered device gets a 0x407 with rc 0 and is passed on to the SDK
            // connection.
            rx.send(0x406, true, "I2S0", (short)5, "hello");
            assertEquals(0, rc(rx.await(0x407, 3000)));
            assertTrue(new String(sdk.await(0x406, 3000)).contains("hello"));

            // An event with this code is still passed on but not answered; an event from an
            // unregistered connection is also passed on without a 0x407.
            rx.send(0x406, true, "I2S0", (short)20514, "special");
            assertTrue(new String(sdk.await(0x406, 3000)).contains("special"));
            assertNull(rx.await(0x407, 200));

            stranger.send(0x406, true, "I2S0", (short)6, "anon");
            assertTrue(new String(sdk.await(0x406, 3000)).contains("anon"));
            assertNull(stranger.await(0x407, 200));

            EventCommand sender = new EventCommand(device("1800000000000001").getPeer());
            assertEquals(ResultCode.SUCCESS, sender.sendEvent(9, "out"));
            assertTrue(new String(rx.await(0x406, 3000)).contains("out"));
            assertEquals(ResultCode.SUCCESS, sender.sendEventForResponse(9, "wait"));
            rx.setQuiet(true);
            assertEquals(ResultCode.REQUEST_TIMEOUT, sender.sendEventForResponse(9, "late"));
        }
    }

    @Test
    public void multiRedundancySettings() throws Exception {
        try (DeviceStandIn ke = ManagerHarness.device(false, MANAGER, "1900000000000001");
                DeviceStandIn rx = ManagerHarness.device(false, RX, "1900000000000002")) {
            // Only a manager-type device gets a 0x161 reply to a multi-redundancy setting; the
            // receiver's packet is ignored.
            ke.send(0x160, true, "I2S0", (short)0, "mode=2");
            assertEquals(0, rc(ke.await(0x161, 3000)));
            rx.send(0x160, true, "I2S0", (short)0, "mode=2");
            assertNull(rx.await(0x161, 300));

            MultiRedundancyCommand cmd = new MultiRedundancyCommand(device("1900000000000001").getPeer());
            // The setting text reaches the peer inside a 0x160 packet.
            assertEquals(ResultCode.SUCCESS, cmd.sendSetting("a=1"));
            assertTrue(new String(ke.await(0x160, 3000)).contains("a=1"));
            assertEquals(ResultCode.SUCCESS, cmd.sendSettingChecked("b=2", true));
            assertEquals(ResultCode.SUCCESS, cmd.requestSetting(3, "c=3"));
            byte[] req = ke.await(0x160, 3000);
            assertEquals(0, ByteBuffer.wrap(req).getShort(2));
        }
    }

    @Test
    public void sendsBytesInChunks() throws Exception {
        try (DeviceStandIn rx = ManagerHarness.device(false, RX, "2000000000000001")) {
            // 2500 bytes plus the 4-byte total make 2504, split as 1028 + 1024 + 452; each packet
            // adds 6 bytes for the command code, the chunk flags and the data length.
            byte[] data = new byte[2500];
            data[2499] = 9;
            assertEquals(ResultCode.SUCCESS,
                    new SendBytesCommand(device("2000000000000001").getPeer()).sendBytes(0x146, data, 0, data.length));
            assertEquals(1028 + 6, rx.await(0x146, 3000).length);
            assertEquals(1024 + 6, rx.await(0x146, 3000).length);
            byte[] last = rx.await(0x146, 3000);
            // 0x8002 marks the third chunk, index 2, as the last one by its high bit, the bit that
            // chunked in ManagerHarness stops on; its final byte is data[2499].
            assertEquals((short)0x8002, ByteBuffer.wrap(last).getShort(2));
            assertEquals(9, last[last.length - 1]);
        }
    }
}
