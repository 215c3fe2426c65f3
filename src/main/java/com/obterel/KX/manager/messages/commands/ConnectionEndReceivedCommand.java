/*
 * Handles connection-end message 0x128 by converting the decoded receiver and target ids to hex
 * and asking the connection manager to close the given streams. No reply packet is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;

import net.Packet;
import net.RequestContext;
import util.HexCodec;

public class ConnectionEndReceivedCommand extends ConnectionEndCommand{
    public static final int INCOMMAND_ID = 0x128;
    @Override
    public Packet handle(RequestContext requestContext) {
        ManagerFacade.getConnectionManager().closeStreams(HexCodec.toHex(rxId),HexCodec.toHex(targetId), streams);
        return null;
    }
}
