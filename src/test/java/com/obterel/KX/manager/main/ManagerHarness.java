package com.obterel.KX.manager.main;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import device.Device;
import packet.format.PacketFormat;
import util.HexCodec;

import stubs.DeviceStandIn;

/**
 * Starts the manager once for all tests, on free loopback ports, from a data file like the one
 * that ships.
 */
public class ManagerHarness {
    public static int devicePort;
    public static int sdkPort;
    public static int discoveryPort;

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static synchronized void start() throws IOException {
        if (ManagerFacade.isInitialized()) {
            return;
        }
        devicePort = freePort();
        sdkPort = freePort();
        discoveryPort = freePort();
        // this host's first interface is the one bound to
        byte[] mac = NetworkAddressHelper.getFirstMac();
        String data = new String(ManagerFacade.class.getResourceAsStream(ManagerFacade.DATA_RESOURCE).readAllBytes())
                .replace("9100", "" + devicePort).replace("9101", "" + sdkPort).replace("9102", "" + discoveryPort)
                .replace("[\"0011223344556677\"]", "[\"0011223344556677\", \"2100000000000002\", \"2100000000000003\"]")
                .replace("\"boundMac\": \"\"", "\"boundMac\": \"" + (mac == null ? "" : HexCodec.toHex(mac)) + "\"");
        File file = File.createTempFile("manager", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data);
        ManagerFacade.start(file.getPath());
    }

    public static Device device(String id) {
        return ManagerFacade.getDeviceFactory().getDevice(id);
    }

    /** The result code of a reply. */
    public static short rc(byte[] p) {
        return ByteBuffer.wrap(p).getShort(2);
    }

    /** Logs in and returns the reply's rc, session id and preferences. */
    public static Object[] login(DeviceStandIn d, String user, String password, String old) throws Exception {
        d.send(0x350, true, "S32S32S32", user, password, old);
        byte[] reply = d.await(0x351, 3000);
        return new PacketFormat("R2S32S0").parseToArray(reply, reply.length);
    }

    /** The payload of a reply the manager sent in chunks, less its 4-byte total. */
    public static ByteBuffer chunked(DeviceStandIn d, int cmd) throws Exception {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        Object[] chunk;
        do {
            byte[] p = d.await(cmd, 3000);
            chunk = new PacketFormat("I2V2").parseToArray(p, p.length);
            all.write((byte[])chunk[1]);
        } while (((short)chunk[0] & 0x8000) == 0);
        byte[] data = all.toByteArray();
        return ByteBuffer.wrap(Arrays.copyOfRange(data, 4, data.length));
    }

    /** A stand-in connected to the device port (or the SDK port), announced as given unless type is 0. */
    public static DeviceStandIn device(boolean sdk, int type, String id) throws Exception {
        start();
        DeviceStandIn d = new DeviceStandIn("127.0.0.1", sdk ? sdkPort : devicePort);
        if (type != 0) {
            d.announce(type, id, "dev" + id, true);
            if (d.await(0x201, 3000) == null) {
                throw new IllegalStateException("no 0x201 for " + id);
            }
        }
        return d;
    }
}
