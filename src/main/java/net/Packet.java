package net;

import java.nio.ByteBuffer;

/**
 * One packet as it travels: a 2-byte command followed by its payload. On the wire a flag says
 * whether the sender expects a response.
 */
public class Packet {
    private final byte[] data;
    private final int length;
    private boolean expectingResponse;

    public Packet(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public Packet(byte[] data, int length, boolean expectingResponse) {
        this(data, length);
        this.expectingResponse = expectingResponse;
    }

    /**
     * The reply to a request: the request's command plus one, carrying the 2-byte result code.
     */
    public Packet(Packet request, int resultCode) {
        this(ByteBuffer.allocate(4).putShort((short)(request.getCmd() + 1)).putShort((short)resultCode).array(), 4);
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getCmd() {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    public boolean isExpectingResponse() {
        return expectingResponse;
    }

    public void setExpectingResponse(boolean expectingResponse) {
        this.expectingResponse = expectingResponse;
    }
}
