/*
 * Handles command 0x31E, which carries a list of 8-byte device IDs and a session ID. It has the
 * receiver behind the connection, taken directly or through a holder, request actives either for
 * those IDs or without a list.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.ArrayList;
import java.util.List;

import device.BiTReceiverHolder;
import device.Device;
import device.DeviceFactory;
import device.MrDevice;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

public class TargetActivesRequestCommand extends RequestCommand {
    public final static int INCOMMAND_ID = 0x31E;

    public String sessionId; // S32
    public byte[][] devIds; // A0[D8]

    public final static String FMT_TARGET_ACTIVES_REQUEST
            = "A0<devIds>[D8]S32<sessionId>";

    public TargetActivesRequestCommand() {
        super(FMT_TARGET_ACTIVES_REQUEST, null);
    }

    // convert device IDs to a string array and pass them to the receiver
    @Override
    public Packet handle(RequestContext context) {
        MrDevice dev = null;
        Device d = (Device) context.getConnectedDevice();
        if (d instanceof BiTReceiverHolder) {
            BiTReceiverHolder holder = (BiTReceiverHolder) d;
            dev = holder.getBiTReceiver();
        } else {
            dev = (MrDevice) context.getConnectedDevice();
        }

        // A holder without a receiver ends handling with no response.
        if (dev == null)
            return null;

        List<String> list = new ArrayList();
        int n = DeviceFactory.collectIds(devIds, list);

        // collectIds fills list from devIds and returns a count. For either of these two return
        // values, the receiver is called with false and no IDs; otherwise it is called with true
        // and the collected IDs.
        if (n == Integer.MAX_VALUE || n == Integer.MAX_VALUE - 3) {
            dev.requestActives(false, null);
        } else {
            String[] sa = new String[list.size()];
            list.toArray(sa);
            dev.requestActives(true, sa);
        }
        return null;
    }
}
