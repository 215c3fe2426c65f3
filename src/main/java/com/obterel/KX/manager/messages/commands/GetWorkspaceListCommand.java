/*
 * Handles workspace-list request 0x334. It looks up the user for the session id, asks the
 * connected device for that user's workspaces of the requested type, and sends them back in chunks
 * on the same connection. A missing user or device is answered with an error-code packet. On
 * success handle returns null because the response has already been sent.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

import device.Device;
import net.SdkConnection;
import net.Packet;
import net.RequestContext;
import packet.format.PacketFormat;
import packet.format.RequestCommand;
import user.User;

public class GetWorkspaceListCommand extends RequestCommand {

    private static final Logger log = Log.getLogger(GetWorkspaceListCommand.class);

    public static final int INCOMMAND_ID = 0x334;

    public static final String FMT_GET_WORKSPACE_LIST = "D1<type>X3S32<sessionId>";

    public byte type;

    public String sessionId;


    public GetWorkspaceListCommand() {
        super(FMT_GET_WORKSPACE_LIST);
    }


    @Override
    public Packet handle(RequestContext requestContext) {

        SdkConnection ch = requestContext.getConnection();

        User activeUser = ManagerFacade.getSessionManager().findUser(sessionId);

        if (activeUser == null) {

            return new Packet(requestContext.getRawPacket(), ResultCode.USER_NOT_EXIST.getValue());
        }


        Device device = (Device) requestContext.getConnectedDevice();

        if (device == null) {

            return new Packet(requestContext.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
        }

        byte[] workspaces = device.getWorkspaces(activeUser.getId(), type);


        // The reply payload is the type byte and three zero bytes followed by the workspace bytes,
        // so 10 workspace bytes give a 14-byte payload.
        byte[] input = new byte[workspaces.length + 4];

        input[0] = type;

        input[1] = 0;

        input[2] = 0;

        input[3] = 0;

        System.arraycopy(workspaces, 0, input, 4, workspaces.length);

        // Chunks go out under the response command through an AppConnectionSender on this
        // command's connection; a failed result is only logged at debug level.
        ResultCode result = PacketFormat.sendChunked(
                new AppConnectionSender(this, getConnection()),
                requestContext.getResponseCmd(),input, 0, input.length);

        if (result != ResultCode.SUCCESS) {

            log.debug("CmdWorkSpaceGetList_336 $$$ ip={} Process failed", ch.getRemoteAddr());

        }


        return null;
    }

}
