/*
 * Handles connection-start message 0x126. It converts the ids to hex and logs the request with the
 * session id masked. It then opens or closes the streams through the connection manager and asks
 * the preset service to refresh the target. No reply packet is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;

import connection.ConnectionManager;
import net.Packet;
import net.RequestContext;

public class ConnectionStartHandlerCommand extends ConnectionStartCommand {
    public static final int INCOMMAND_ID = 0x126;

    @Override
    public Packet handle(RequestContext requestContext) {
        parseIds(requestContext);
        String ip = requestContext.getConnection().getRemoteAddr();
        System.err.println(" CmdConnectionStart126(0x126) : IP:+" + ip + " sessionId=" + (sessionId == null ? "null" : "***") + " rxIdStr=" + rxIdStr + " targetIdStr=" + targetIdStr +
                " streams=0x" + Integer.toHexString(streams) + " mode=0x" + Integer.toHexString(mode));
        startConnection(sessionId,rxIdStr,targetIdStr,streams, mode);
        ManagerFacade.getPresetService().refreshTarget(targetIdStr,"0x126");
        return null;
    }

    @Override
    public void startConnection(String sessionId, String rxIdStr, String targetIdStr, byte streams, byte mode) {

        ConnectionManager connectionManager = ManagerFacade.getConnectionManager();
        // The low four bits of mode choose the action. Zero closes the given streams, so mode 0x40
        // closes them, while mode 0x41 opens them with the session id and the full mode byte.
        if ((mode & 0x0F) == 0) {
            connectionManager.closeStreams(rxIdStr, targetIdStr, streams);
        }
        else {
            connectionManager.openStreams(sessionId, rxIdStr, targetIdStr, streams, mode);
        }
    }
}
