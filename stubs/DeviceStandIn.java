/*
 * A stand-in for the hardware: it plays one KVM device (transmitter, receiver or another manager)
 * or an SDK client, so that the manager can be run and tried without real devices. It is not part
 * of the manager.
 *
 * Usage (after "mvn -B verify", from the project's root):
 *   java -cp target/classes stubs/DeviceStandIn.java [--host H] [--port P] [--type T] [--id HEX16]
 *        [--name NAME] [--no-announce] [--script FILE] [--for MS] [LINE ...]
 * It connects to the manager, announces itself with 0x200 (type and id as given), answers the
 * manager's heartbeat from its own clock, its property and pin reads from its own state and its
 * other requests with result code 0, prints every packet it receives, and sends each line it is
 * given, one line a packet:
 *   CMD[!] FORMAT VALUE...   e.g. "0x406! I2S0 5 hello"   (! : a response is expected)
 *   sleep MS
 *   file CMD PATH            e.g. "file 0x408 notes.txt"   (a file, in file-transfer chunks)
 * Values follow the format's tags: I and R take numbers, S text ("" for none), D and V hex bytes,
 * X none.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obterel.KX.manager.main.ResultCode;

import net.Packet;
import packet.format.PacketAttr;
import packet.format.PacketFormat;
import packet.format.PacketSender;
import protocol.FileChunkTracker;
import util.HexCodec;

public class DeviceStandIn implements AutoCloseable {
    private static final Pattern TAG = Pattern.compile("([DVXIRSAOB])(\\d+)(<[^>]*>)?");

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final List<byte[]> received = new ArrayList<>();
    private volatile boolean quiet;
    private volatile String properties = "";
    private final int[] pins = {1, 0, 1, 1};

    public DeviceStandIn(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(this::read, "stand-in reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Keeps the stand-in from answering the manager's requests. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /** The 0x200 announcement of a device of this type and id. */
    public void announce(int type, String id, String name, boolean expectResponse) throws IOException {
        properties = "id=" + id + "\nname=" + name + "\ntype=" + type + "\n";
        send(0x200, expectResponse, "I2I4I4D8S32D4I4", type, 1, 1, HexCodec.hexToBytes(id), name,
                socket.getLocalAddress().getAddress(), 0);
    }

    public void send(int cmd, boolean expectResponse, String format, Object... values) throws IOException {
        write(PacketFormat.buildPacket(format, cmd, values), expectResponse);
    }

    private synchronized void write(Packet p, boolean expectResponse) throws IOException {
        out.writeShort(p.getLength() + 1);
        out.writeByte(expectResponse ? 1 : 0);
        out.write(p.getData(), 0, p.getLength());
        out.flush();
    }

    /**
     * Sends a file from disk in the chunks of a file transfer (FileChunkTracker): the stream is the
     * file's path, a zero byte, then its content.
     */
    public ResultCode sendFile(int cmd, String path) throws IOException {
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        byte[] content = Files.readAllBytes(Paths.get(path));
        byte[] stream = new byte[name.length + 1 + content.length];
        System.arraycopy(name, 0, stream, 0, name.length);
        System.arraycopy(content, 0, stream, name.length + 1, content.length);
        PacketSender sender = new PacketSender() {
            @Override
            public PacketAttr getPacketAttr() {
                return new FileChunkTracker();
            }

            @Override
            public ResultCode send(Packet packet, int index, long sent, int length, long total) throws IOException {
                write(packet, false);
                return ResultCode.SUCCESS;
            }
        };
        return PacketFormat.sendStream(sender, cmd, new ByteArrayInputStream(stream), stream.length);
    }

    /** The next received packet with this command (its bytes, command first), or null. */
    public byte[] await(int cmd, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    byte[] p = received.get(i);
                    if (cmdOf(p) == cmd) {
                        return received.remove(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    static int cmdOf(byte[] p) {
        return ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
    }

    private void read() {
        try {
            while (true) {
                int length = in.readUnsignedShort();
                int flags = in.readUnsignedByte();
                byte[] p = new byte[length - 1];
                in.readFully(p);
                System.out.printf("<- 0x%04X%s %s%n", cmdOf(p), (flags & 1) != 0 ? "!" : "",
                        HexCodec.toHex(java.util.Arrays.copyOfRange(p, 2, p.length)));
                if ((flags & 1) != 0 && !quiet) {
                    answer(p);
                }
                synchronized (received) {
                    received.add(p);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            System.out.println("-- connection closed");
        }
    }

    /**
     * Answers a request: the heartbeat with this device's clock, a property read (514) with its
     * id, name and type, a pin read (524) with its pin values, any other with result code 0.
     */
    private void answer(byte[] p) throws IOException {
        if (cmdOf(p) == 0x218) {
            int seq = ByteBuffer.wrap(p).getInt(2);
            send(0x219, false, "R2I4I8", 0, seq, System.currentTimeMillis() / 1000 - 946684800L);
        } else if (cmdOf(p) == 514) {
            send(515, false, "R2S0", 0, properties);
        } else if (cmdOf(p) == 524) {
            send(525, false, "X4A0[I4]", pins);
        } else {
            send(cmdOf(p) + 1, false, "R2", 0);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Sends one script line. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        if (words[0].equals("file")) {
            System.out.println("-> " + line.trim() + ": " + sendFile(Integer.decode(words[1]), words[2]));
            return;
        }
        if (words[0].equals("sleep")) {
            Thread.sleep(Long.parseLong(words[1]));
            return;
        }
        boolean expect = words[0].endsWith("!");
        int cmd = Integer.decode(words[0].replace("!", ""));
        String format = words.length > 1 ? words[1] : "";
        List<Object> values = new ArrayList<>();
        Matcher m = TAG.matcher(format);
        int w = 2;
        while (m.find()) {
            char type = m.group(1).charAt(0);
            int size = Integer.parseInt(m.group(2));
            if (type == 'X') {
                continue;
            }
            String v = words[w++];
            if (type == 'I' || type == 'R') {
                long n = Long.decode(v);
                values.add(size == 2 ? (Object)(short)n : size == 4 ? (Object)(int)n : (Object)n);
            } else if (type == 'S') {
                values.add(v.equals("\"\"") ? "" : v);
            } else if (type == 'V') {
                byte[] b = HexCodec.hexToBytes(v);
                values.add(b);
                values.add(b.length);
            } else {
                values.add(HexCodec.hexToBytes(v));
            }
        }
        System.out.println("-> " + line.trim());
        send(cmd, expect, format.isEmpty() ? "X0" : format, values.toArray());
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 9100;
        int type = 2;
        String id = "0000000000000001";
        String name = "stand-in";
        boolean announce = true;
        long forMillis = -1;
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--host": host = args[++i]; break;
            case "--port": port = Integer.parseInt(args[++i]); break;
            case "--type": type = Integer.decode(args[++i]); break;
            case "--id": id = args[++i]; break;
            case "--name": name = args[++i]; break;
            case "--no-announce": announce = false; break;
            case "--script": lines.addAll(Files.readAllLines(Paths.get(args[++i]))); break;
            case "--for": forMillis = Long.parseLong(args[++i]); break;
            default: lines.add(args[i]);
            }
        }
        try (DeviceStandIn device = new DeviceStandIn(host, port)) {
            if (announce) {
                System.out.printf("-> 0x200! announce type %d id %s%n", type, id);
                device.announce(type, id, name, true);
            }
            for (String line : lines) {
                device.run(line);
            }
            Thread.sleep(forMillis < 0 ? Long.MAX_VALUE : forMillis);
        }
    }
}
