/*
 * Sends packet 0x340 listing the target access entries of the receiver behind the peer's app
 * connection, taken directly or through a receiver holder. A null target ID sends the full array,
 * and a non-empty ID sends only the entries with exactly that ID. An empty ID, or a selection with
 * no entries, sends nothing. Every path returns SUCCESS.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Arrays;

import com.obterel.KX.manager.main.ResultCode;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import device.TargetAccess;
import net.Peer;
import packet.format.ResponseCommand;

public class TargetAccessArrayCommand extends ResponseCommand {
    private final static String FMT_TARGET_ACCESS = "I2<zero>A0[D8<idBytes>I4<zero>I2<oldAccess>I2<buttonStatus>S64<connectDescription>]";

      public TargetAccessArrayCommand(Peer peer) {
        super(null, null, FMT_TARGET_ACCESS);
        setPeer(peer);
    }



    /**
     * Send target access information response.
     * @param targetId ID of specific device, may be null.
     * @param sender description of the caller, used in the log output.
     * @return {@link ResultCode}.SUCCESS
     */
    public ResultCode sendTargetAccessArray(String targetId, String sender) {
        // The connected device must be a Device, and one that is not a holder must be an MrDevice,
        // or the casts fail.
        Device receiver = (Device) getPeer().getAppConnection().getConnectedDevice();
        MrDevice dev = null;

        if (receiver instanceof BiTReceiverHolder) {
            BiTReceiverHolder holder = (BiTReceiverHolder) receiver;
            dev = holder.getBiTReceiver();
        } else {
            dev = (MrDevice)receiver;
        }

        if (dev != null) {
            TargetAccess[] taAll = dev.getTargetAccessArray();
            TargetAccess[] taArray = null;

            if (targetId != null) {
                if (targetId.length() == 0)
                    return ResultCode.SUCCESS;
                // The array is sized as if every entry matches, then trimmed by copyOf to the
                // match count; e.g. 5 entries with 2 matches give a 2-element array.
                TargetAccess[] taTemp = new TargetAccess[taAll.length]; // suppose all matches

                // keep only the entries of the requested device ID
                int count = 0;
                for (int i = 0; i < taAll.length; i++) {
                    if (taAll[i].getId().equals(targetId)) {
                        taTemp[count] = taAll[i];
                        count++;
                    }
                }
                taArray = Arrays.copyOf(taTemp, count);
            } else {
                taArray = taAll;
                Exception e = new Exception();
                e.printStackTrace();
            }

            // With a non-null targetId, taAll.length is already read above, so
            // getTargetAccessArray must not return null on that path.
            if (taAll != null && taArray != null) {
                String ipHost = "";

                ipHost = getPeer().getAppConnection().getRemoteAddr();


                System.err.println("    0x340 rx IP:" + ipHost + " ---   AccessArray, all size=" + taAll.length + " TargetID:'"
                        + targetId + "' new size=" + taArray.length + " from:"+sender);
            }

            if (taArray == null || taArray.length <= 0)
                return ResultCode.SUCCESS;

            // Sent through an AppConnectionSender on the peer's app connection, with 0 filling the
            // leading zero field ahead of the entry array.
            getOutputMatcher().send(new AppConnectionSender(this, getPeer().getAppConnection()),
                    0x340, new Object[] { 0, taArray });

        }
        return ResultCode.SUCCESS;
    }
}
