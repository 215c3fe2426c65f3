package net;

/**
 * One packet as it travels: a 2-byte command followed by its payload.
 */
public class Packet {
    private final byte[] data;
    private final int length;

    public Packet(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
