/*
 * Sends a device's target list in two packets: 0x116 with at most the first 170 entries, then
 * 0x156 with a zero result code and the full list. Both go out only when the receiver behind the
 * connection accepts the data of a 0x116 packet built from the whole list.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.Arrays;

import com.obterel.KX.manager.main.ResultCode;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import device.Target;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class TargetListCommand extends ResponseCommand {
    private final static String FMT_TARGET_LIST = "A0[D8<idBytes>I2<typeNStatus>I2<typeNStatusExt>]";

    PacketFormat format = MessageFactory.create(FMT_TARGET_LIST);

    private final static String FMT_TARGET_LIST_RC = "R2<rc>A0[D8<idBytes>I2<typeNStatus>I2<typeNStatusExt>]";
    /**
     * Uses the same entry layout as format, prefixed by an R2 result code, for the full-list 0x156
     * packet.
     */
    PacketFormat formatWithRc = MessageFactory.create(FMT_TARGET_LIST_RC);

    public TargetListCommand(Peer peer) {
        super(null, null, FMT_TARGET_LIST);
        setPeer(peer);
    }
    
    public ResultCode sendTargets(Target[] targets){
        if (targets != null) {
            Target [] listForPacket = targets;
            Target [] fullList = targets;
            // at most 170 entries go into the first packet
            if (targets.length > 170) {
                listForPacket = Arrays.copyOf(targets, 170);
            }

            // Built from the full list only so its data can be handed to accepts below;
            // responsePkt is what is actually sent.
            Packet response = format.buildPacket(0x116, new Object[] { targets });

            Packet responsePkt = format.buildPacket(0x116, new Object[] { listForPacket });
            if (responsePkt != null) {
                Device c = (Device)getPeer().getAppConnection().getConnectedDevice();
                
                MrDevice dev = null;
                if (c instanceof BiTReceiverHolder) {
                    BiTReceiverHolder holder = (BiTReceiverHolder) c;
                    dev = holder.getBiTReceiver();
                } else {
                    dev = (MrDevice) c;
                }
                // only sent when the receiver accepts the full list
                if (dev != null && dev.accepts(response.getData())) {
                    try {
                        this.sendPacket(responsePkt);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return ResultCode.SEND_DATA_FAIL;
                    }
                    // Send the full list as well.
                    if (fullList != null) {
                        formatWithRc.send(new AppConnectionSender(this, getPeer().getAppConnection()),
                                          0x156, new Object[] { 0, fullList });
                    }
                }
            }
        }
        return ResultCode.SUCCESS;

        
    }
}
