/*
 * Sends packet 0x170 with the target list that the target service returns for the connected device
 * and the given type. A missing device, a ResultException or a null result all lead to an empty
 * array being sent. The packet therefore always goes out, and SUCCESS is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import device.Device;
import device.Target;
import net.Peer;
import packet.format.ResponseCommand;

public class TargetListChangedCommand extends ResponseCommand {
    private final static String FMT_TARGET_LIST_CHANGED = "R2<rc>A0[D8<idBytes>S32<name>D1<activePerm>D1<altStreams>I2<typeNStatus>A5<txMap>[D8<idBytes>D4<ipAddrBytes>]S64<altDesc>]";

    public TargetListChangedCommand(Peer peer) {
        super(null, null, FMT_TARGET_LIST_CHANGED);
        setPeer(peer);
    }

    /**
     * Send the target list of the connected device.<p>
     * @param type selection passed on to the target service.
     * @return {@link ResultCode}.SUCCESS
     */
    public ResultCode sendTargetList(String type) {
        Target[] targets = null;

        try {
            Device dev = (Device) getPeer().getAppConnection().getConnectedDevice();
            if (dev == null) {
                // The exception is created only to print a stack trace; it is not thrown, and an
                // empty list follows.
                Exception e = new Exception("CmdTargetListChangedMr: dev==null");
                e.printStackTrace();
            } else {
                targets = ManagerFacade.getTargetService().listTargets(dev.getId(), type,
                        "0x170");
            }
        } catch (ResultException e) {
            // an empty list is sent instead
        }

        if (targets == null)
            targets = new Target[0];

        // 0 fills the R2 result code field ahead of the target array.
        getOutputMatcher().send(new AppConnectionSender(this, getPeer().getAppConnection()),
                0x170, new Object[] { 0, targets });

        return ResultCode.SUCCESS;
    }

}
