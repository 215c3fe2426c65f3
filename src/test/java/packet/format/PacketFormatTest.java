/*
 * Tests PacketFormat, which turns a format string of tagged, sized fields into packets and back.
 * Packets are built from positional arguments or from the named fields of a container object, and
 * parsed into a new container, a given one, or a plain array. Each built packet starts with its
 * two-byte big-endian command, which parsing skips. Other cases cover quiet stops during parsing,
 * one PacketFormat shared by two threads, and chunked sending observed through Recorder.
 */
package packet.format;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import app.camera.CameraDevice;
import com.obterel.KX.manager.main.ResultCode;
import net.Packet;

public class PacketFormatTest {

    /**
     * Item(5, 6) encodes under D2<id>I2<n> as 5, 5, 0, 6, since both id bytes take the same value.
     */
    public static class Item {
        public byte[] id;
        public short n;

        public Item() {
        }

        Item(int id, int n) {
            this.id = new byte[] {(byte)id, (byte)id};
            this.n = (short)n;
        }
    }

    public static class Row {
        public String label;
        public short[] vals;

        public Row() {
        }

        Row(String label, short... vals) {
            this.label = label;
            this.vals = vals;
        }
    }

    /**
     * Field names match the bracketed names in the formats. Fields a format skips, or that a stop
     * cuts off, keep their Java defaults, which the short-data test relies on.
     */
    public static class Msg implements AppContext {
        public int code;
        public String name;
        public Item[] items;
        public Row[] rows;
        public int[] nums;
        public byte[][] ids;
        public byte[] blob;
        public long count;
    }

    /**
     * Also checks that the backing array is exactly the packet's length, so the whole array can be
     * compared.
     */
    static byte[] bytes(Packet p) {
        assertEquals(p.getData().length, p.getLength());
        return p.getData();
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte)v[i];
        }
        return r;
    }

    @Test
    public void buildsPositionalFields() {
        // Trace: 0x123 becomes 01 23. S4 pads "ab" to four bytes. S0 writes length 4 (three
        // characters plus the terminator) before "xyz" and its zero. V2 takes an array and a count
        // and writes 2, then 7, 8. X1 writes one zero and consumes no argument.
        Packet p = PacketFormat.buildPacket("D2I2I4I8S4S0V2X1R2", 0x123,
                b(1, 2), (short)5, 9, 7L, "ab", "xyz", b(7, 8, 9), 2, 0);
        assertArrayEquals(b(0x01, 0x23, 1, 2, 0, 5, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 7, 'a', 'b', 0, 0,
                0, 4, 'x', 'y', 'z', 0, 0, 2, 7, 8, 0, 0, 0), bytes(p));
        // a null string fills its fixed field with zeros
        assertArrayEquals(b(0, 1, 0, 0, 0, 5), bytes(PacketFormat.buildPacket("S2I2", 1, null, 5)));
    }

    @Test
    public void buildsArraysAndObjectsFromContainers() throws Exception {
        Msg m = new Msg();
        m.code = 3;
        m.items = new Item[] {new Item(1, 2), new Item(3, 4)};
        m.rows = new Row[] {new Row("r", (short)6)};
        // A3 pads the missing third element; A0 writes its count; rows nest an array in each element
        Packet p = new PacketFormat("I2<code>A3<items>[D2<id>I2<n>]A0<rows>[S2<label>A0<vals>[I2]]")
                .buildPacket(0x10, m);
        // Items take twelve bytes: 1,1,0,2 and 3,3,0,4, then four zeros for the padded slot. Rows
        // then write count 1, "r" with its zero, nested count 1 and the value 6.
        assertArrayEquals(b(0, 0x10, 0, 3, 1, 1, 0, 2, 3, 3, 0, 4, 0, 0, 0, 0,
                0, 1, 'r', 0, 0, 1, 0, 6), bytes(p));
        // an empty array fills all three elements, so the fields after it parse where they were written
        m.items = new Item[0];
        p = new PacketFormat("I2<code>A3<items>[D2<id>I2<n>]A0<rows>[S2<label>A0<vals>[I2]]").buildPacket(0x10, m);
        assertEquals(24, p.getLength());
        // The rows are found at their written offset only because A3 kept its fixed width with no
        // items.
        Msg back = (Msg)new PacketFormat("I2<code>A3<items>[D2<id>I2<n>]A0<rows>[S2<label>A0<vals>[I2]]", Msg.class).parse(p);
        assertEquals("r", back.rows[0].label);

        // an 'O' field takes the next argument as its object
        p = PacketFormat.buildPacket("I2O1<inner>[D2<id>I2<n>]S2", 1, 7, new Item(5, 6), "z");
        assertArrayEquals(b(0, 1, 0, 7, 5, 5, 0, 6, 'z', 0), bytes(p));
    }

    @Test
    public void buildsFromGetters() {
        CameraDevice cam = new CameraDevice("F00000000000000A", "cam", "d", CameraDevice.TYPE_DIRECT, (byte)2,
                "", 0, 0, 2, "", "", "", 0, "");
        // The bracketed names are read from the CameraDevice, not from positional arguments. S4
        // pads "cam" with one zero.
        Packet p = PacketFormat.buildPacket("D8<idBytes>S4<name>D1<altStreams>I2<typeNStatus>", 0x316, cam);
        assertArrayEquals(b(0x03, 0x16, 0xF0, 0, 0, 0, 0, 0, 0, 0x0A, 'c', 'a', 'm', 0, 0x07, 0xC0, 0), bytes(p));
    }

    @Test
    public void parsesIntoContainerClassAndInstance() throws Exception {
        // The buffer is larger than the packet, so the Packet below takes bb.position() as its
        // length.
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.putShort((short)0x200).putShort((short)-2);
        // The length 3 counts the terminating zero, giving "ab".
        bb.putShort((short)3).put(b('a', 'b', 0));
        bb.putShort((short)2).put(b(1, 1, 0, 2, 3, 3, 0, 4));
        bb.putShort((short)2).putShort((short)7).putShort((short)8);
        bb.putShort((short)1).put(b(9, 9));
        // B2<blob> is a two-byte length followed by raw bytes, with no terminator.
        bb.put(b(0, 3, 'x', 'y', 'z'));
        Packet packet = new Packet(bb.array(), bb.position());
        String fmt = "I2<code>S0<name>A0<items>[D2<id>I2<n>]A0<nums>[I2]A0<ids>[D2]B2<blob>";

        Msg m = (Msg)new PacketFormat(fmt, Msg.class).parse(packet);
        assertEquals(-2, m.code);
        assertEquals("ab", m.name);
        assertEquals(2, m.items.length);
        assertArrayEquals(b(3, 3), m.items[1].id);
        assertEquals(4, m.items[1].n);
        assertArrayEquals(new int[] {7, 8}, m.nums);
        assertArrayEquals(b(9, 9), m.ids[0]);
        assertArrayEquals(b('x', 'y', 'z'), m.blob);

        Msg given = new Msg();
        assertSame(given, new PacketFormat(fmt, given).parse(packet));
        assertEquals("ab", given.name);
    }

    @Test
    public void parsesToArray() throws Exception {
        Packet p = PacketFormat.buildPacket("I2S0V2I8", 5, (short)4, "hi", b(1, 2), 2, 9L);
        // With no container, parseToArray returns one value per tag in order: a Short, a String, a
        // byte[] and a Long. The command is not among them.
        Object[] values = new PacketFormat("I2S0V2I8").parseToArray(p.getData(), p.getLength());
        assertEquals((short)4, values[0]);
        assertEquals("hi", values[1]);
        assertArrayEquals(b(1, 2), (byte[])values[2]);
        assertEquals(9L, values[3]);
    }

    @Test
    public void stopsQuietlyOnShortDataAndNonzeroReserved() throws Exception {
        // Only two bytes remain for the eight-byte count, so parsing stops without error and count
        // stays 0.
        Msg m = (Msg)new PacketFormat("I2<code>I8<count>", Msg.class).parse(new Packet(b(0, 1, 0, 5, 0, 0), 6));
        assertEquals(5, m.code);
        assertEquals(0, m.count);

        // A nonzero reserved value (3) is stored but stops parsing before the name; with 0 there,
        // the name "a" is read.
        m = (Msg)new PacketFormat("R2<code>S0<name>", Msg.class).parse(new Packet(b(0, 1, 0, 3, 0, 2, 'a', 0), 8));
        assertEquals(3, m.code);
        assertNull(m.name);
        m = (Msg)new PacketFormat("R2<code>S0<name>", Msg.class).parse(new Packet(b(0, 1, 0, 0, 0, 2, 'a', 0), 8));
        assertEquals("a", m.name);

        // an array count beyond the data stops without filling the field
        m = (Msg)new PacketFormat("A0<nums>[I2]", Msg.class).parse(new Packet(b(0, 1, 0, 9, 0, 1), 6));
        // Nine two-byte elements need 18 bytes, but only 2 follow the count.
        assertNull(m.nums);
    }

    @Test
    public void parsesOnSeveralThreadsAtOnce() throws Exception {
        // Both threads parse through this one instance at once, and each checks every result
        // against its own packet, so results from the two threads must never mix.
        PacketFormat shared = new PacketFormat("I2<code>S0<name>I8<count>", Msg.class);
        Packet one = PacketFormat.buildPacket("I2S0I8", 1, (short)1, "one", 1L);
        Packet two = PacketFormat.buildPacket("I2S0I8", 1, (short)2, "two", 2L);
        Callable<Boolean> parseTwo = () -> {
            for (int i = 0; i < 20000; i++) {
                Msg m = (Msg)shared.parse(two);
                if (m.code != 2 || !"two".equals(m.name) || m.count != 2) {
                    return false;
                }
            }
            return true;
        };
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> other = pool.submit(parseTwo);
            for (int i = 0; i < 20000; i++) {
                Msg m = (Msg)shared.parse(one);
                assertEquals("one", m.name);
                assertEquals(1, m.count);
            }
            assertTrue(other.get());
        } finally {
            pool.shutdown();
        }
    }

    @Test(expected = FormatException.class)
    public void parseWithoutContainerClassFails() throws Exception {
        new PacketFormat("I2").parse(new Packet(b(0, 1, 0, 0), 4));
    }

    @Test(expected = FormatException.class)
    public void rejectsAnUnknownTag() {
        new PacketFormat("I2Q2");
    }

    /**
     * Decodes each chunk with its own format and records the send arguments. A decode failure
     * becomes an AssertionError, which fails the test from inside the sender.
     */
    static class Recorder implements PacketSender {
        final List<Object[]> chunks = new ArrayList<>();
        final List<long[]> progress = new ArrayList<>();
        final PacketAttr attr = new PacketAttr();
        final String format;

        Recorder(String format) {
            this.format = format;
        }

        @Override
        public PacketAttr getPacketAttr() {
            return attr;
        }

        @Override
        public ResultCode send(Packet packet, int index, long sent, int length, long total) {
            try {
                chunks.add(new PacketFormat(format).parseToArray(packet.getData(), packet.getLength()));
            } catch (FormatException e) {
                throw new AssertionError(e);
            }
            progress.add(new long[] {index, sent, length, total});
            return ResultCode.SUCCESS;
        }
    }

    @Test
    public void sendsChunksWithTotalFirstAndMarkedLast() {
        byte[] buf = new byte[2600];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte)i;
        }
        Recorder r = new Recorder("I2V2");
        // 2500 bytes are sent from offset 100. The first chunk holds a four-byte total plus 1024
        // bytes (1028), the second holds 1024, and the last holds 2500 - 2048 = 452.
        assertEquals(ResultCode.SUCCESS, PacketFormat.sendChunked(r, 0x146, buf, 100, 2500));
        assertEquals(3, r.chunks.size());
        assertEquals((short)0, r.chunks.get(0)[0]);
        assertEquals((short)1, r.chunks.get(1)[0]);
        assertEquals((short)(2 | 0x8000), r.chunks.get(2)[0]);
        byte[] first = (byte[])r.chunks.get(0)[1];
        assertEquals(1028, first.length);
        assertEquals(2500, ByteBuffer.wrap(first).getInt());
        assertEquals(buf[100], first[4]);
        assertEquals(452, ((byte[])r.chunks.get(2)[1]).length);
        // The index arrives sign-extended, so 0x8002 compares as (short)0x8002. The sent value
        // counts only data bytes before this chunk: 2048.
        assertArrayEquals(new long[] {(short)0x8002, 2048, 452, 2500}, r.progress.get(2));

        // send serializes first, then chunks the payload behind the command
        r = new Recorder("I2V2");
        assertEquals(ResultCode.SUCCESS, new PacketFormat("I2S0").send(r, 0x10, (short)1, "a"));
        byte[] payload = (byte[])r.chunks.get(0)[1];
        // The total 6 comes first, then the 6-byte body (I2 0,1 and S0 0,2,'a',0), all in one
        // chunk marked last.
        assertArrayEquals(b(0, 0, 0, 6, 0, 1, 0, 2, 'a', 0), payload);
        assertEquals((short)0x8000, r.chunks.get(0)[0]);
    }

    @Test
    public void sendsStreams() {
        Recorder r = new Recorder("I2V2");
        assertEquals(ResultCode.SUCCESS,
                PacketFormat.sendStream(r, 0x408, new ByteArrayInputStream(new byte[1500]), 1500));
        assertEquals(2, r.chunks.size());
        byte[] first = (byte[])r.chunks.get(0)[1];
        // Streams use an eight-byte total: 8 + 1024 = 1032, which leaves 476 bytes for the last
        // chunk.
        assertEquals(1032, first.length);
        assertEquals(1500L, ByteBuffer.wrap(first).getLong());
        assertEquals((short)0x8001, r.chunks.get(1)[0]);
        assertEquals(476, ((byte[])r.chunks.get(1)[1]).length);

        assertEquals(ResultCode.FAIL,
                PacketFormat.sendStream(new Recorder("I2V2"), 0x408, new ByteArrayInputStream(new byte[100]), 3000));

        // a stream longer than the sequence numbers allow is not reported as sent
        r = new Recorder("I2V2") {
            final PacketAttr small = new PacketAttr("I2<sequence>V2<data>", 4);

            @Override
            public PacketAttr getPacketAttr() {
                return small;
            }
        };
        // Three chunks go out under the smaller attribute before sendStream gives up with FAIL.
        assertEquals(ResultCode.FAIL, PacketFormat.sendStream(r, 0x408, new ByteArrayInputStream(new byte[5000]), 5000));
        assertEquals(3, r.chunks.size());
    }
}
