/*
 * Supplies the field values for ScreenResolutionCommand's format; the getter names match the
 * format's tags. Each value is computed from the SamePcDevice on every call.
 */
package com.obterel.KX.manager.messages.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import device.SamePcDevice;
import util.HexCodec;
import util.PayloadBase;

public class ScreenResolutionPayload extends PayloadBase {
    SamePcDevice device;
    final ScreenResolutionCommand owner;

    public ScreenResolutionPayload(ScreenResolutionCommand owner, SamePcDevice device) {
        this.owner = owner;
        this.device = device;
    }

    public byte[] getTargetId() {
        // The hex ID's bytes fill the 16-byte array from the start. A shorter ID leaves trailing
        // zeros, and a longer one makes put throw BufferOverflowException.
        byte[] array = new byte[16];
        ByteBuffer buffer = ByteBuffer.wrap(array);
        buffer.put(HexCodec.hexToBytes(device.getId()));
        return array;
    }

    public int getReserved() {
        return 0;
    }

    public byte getScreenCount() {
        byte count = 0;
        // Adds the screen counts of slots 0 to 3 using byte arithmetic.
        for (int i = 0; i < 4; ++ i) {
            count += device.getSamePcTxScreen(i);
        }
        return count;
    }

    public byte[] getBytesResolutions() {
        byte[] array = new byte[32];
        ByteBuffer buffer = ByteBuffer.wrap(array);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // Each same-PC TX has two resolution ints. E.g. a size of 3 gives 6 real entries followed
        // by two 0xffffffff fillers: 8 ints, filling the 32 bytes.
        int length = device.getSamePcTxSize() * 2;

        for (int i = 0; i < 8; ++ i) {
            if (i < length)
                buffer.putInt(device.getSamePcScreenResolution(i));
            else
                buffer.putInt(0xffffffff);
        }
        return array;
    }


}
