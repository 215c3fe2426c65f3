/*
 * Handles disconnect-preset request 0x240. It asks the preset service to disconnect the preset,
 * identified by its hex id, for the given session. It replies with the result code the service
 * returns.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.HexCodec;

public class DisconnectPresetCommand extends RequestCommand {

    public static final int INCOMMAND_ID = 0x240;

    public static final String FMT_DISCONNECT_PRESET = "D12<connectionId>D8<presetId>S32<sessionId>D1<logoutFlag>X1";

    public byte[]       connectionId;

    public byte[]       presetId;

    public String       sessionId;

    public byte         logoutFlag;


    public DisconnectPresetCommand() {
        super(FMT_DISCONNECT_PRESET);
    }


    @Override
    public Packet handle(RequestContext requestContext) {

        // Bit 0x40 of logoutFlag selects flag 4, otherwise 3; logoutFlag 0x41 gives 4 and 0x01
        // gives 3.
        int flag = ((logoutFlag & 0x40) != 0) ? 4 : 3;

        ResultCode result = ManagerFacade.getPresetService().disconnectPreset(sessionId, HexCodec.toHex(presetId), flag);

        return respond(requestContext, result);

    }
}
