/*
 * Handles incoming command 0x11C, which carries a 16-byte AES key from a connected receiver
 * holder. The key is stored on the holder. When it differs from the previous key, a delayed
 * AesKeyUpdateTask is scheduled to forward it.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Arrays;

import device.BiTReceiverHolder;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.ScheduledTask;

public class AesKeyChangedCommand extends RequestCommand {
    public final static int INCOMMAND_ID = 0x11C;

    public byte[] aesKey; // D16
    public final static String FMT_TX_AES_KEY_CHANGED
            = "D16<aesKey>";

    public AesKeyChangedCommand() {
        super(FMT_TX_AES_KEY_CHANGED);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext context) {
        Connection c = context.getConnectedDevice();
        if (c != null && c instanceof BiTReceiverHolder) {
            BiTReceiverHolder tx = (BiTReceiverHolder) c;

            if (tx != null) {
                byte[] oldKey = tx.getAesKey();
                tx.setAesKey(aesKey);
                // A null previous key counts as a change, so the first key received always leads
                // to an update. A key identical to the stored one schedules nothing.
                if (oldKey == null || !Arrays.equals(oldKey, aesKey)) {
                    // The find-then-schedule check runs under the ScheduledTask.class lock, which
                    // the stream state handlers here also use. This keeps two concurrent key
                    // changes from both scheduling a task for the same holder.
                    synchronized (ScheduledTask.class) {
                        if (ScheduledTask.findTask(tx, AesKeyUpdateTask.class) == null) {
                            (new AesKeyUpdateTask(tx)).schedule();
                        }
                    }
                }
            }
        }
        return null;
    }
}
