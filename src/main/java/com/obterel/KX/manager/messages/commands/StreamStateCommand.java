/*
 * Handles command 0x140 from a receiver holder, carrying a stream type and a state. State 0xFF
 * lowers the connection's max idle time to at most one second. States 0 and 1 are stored when they
 * differ from the current state, and a delayed StreamStateUpdateTask is scheduled unless one is
 * found pending. Other states are ignored.
 */
package com.obterel.KX.manager.messages.commands;

import device.BiTReceiverHolder;
import net.Connection;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import packet.format.RequestCommand;
import util.ScheduledTask;

public class StreamStateCommand extends RequestCommand {
    public final static int INCOMMAND_ID = 0x140;

    public byte streamType;
    public byte state;

    public final static String FMT_TX_STREAM_STATES
            = "D1<streamType>D1<state>";

    public StreamStateCommand() {
        super(FMT_TX_STREAM_STATES);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext context) {
        Connection c = context.getConnectedDevice();
        if (c != null && c instanceof BiTReceiverHolder) {
            BiTReceiverHolder tx = (BiTReceiverHolder) c;

            if (tx != null) {
                // The cast is needed because state is a signed byte: 0xFF as an int is 255, while
                // the field holds -1.
                if (state == (byte) 0xFF) {
                    // Limit the connection's idle time to one second.
                    SdkConnection sc = context.getConnection();
                    // This only ever lowers the limit; an idle time already at or below 1000 ms is
                    // kept.
                    if (sc.getMaxIdleTime() > 1 * 1000)
                        sc.setMaxIdleTime(1 * 1000);
                    return null;
                }

                if (state != 0 && state != 1)
                    return null;
                StreamStateChange change = new StreamStateChange(tx, streamType, state);
                if (change.isChanged()) {
                    tx.getStreamStates().setState(streamType, state);
                    synchronized (ScheduledTask.class) {
                        if (ScheduledTask.findTask(tx, StreamStateUpdateTask.class) == null) {
                            (new StreamStateUpdateTask(change)).schedule();
                        }
                    }
                }
            }
        }
        return null;
    }

}
