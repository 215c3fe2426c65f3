/*
 * Sends a device operation request (command 596) to a peer without waiting for a response.
 * sendOperation packs the operation code as a 2-byte value, the short parameter, a variable-length
 * byte parameter and the session id. It returns SUCCESS once the packet is written, and FAIL if
 * building or sending fails.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class DeviceOperationCommand extends ResponseCommand {

    private static final String FMT_OPERATION = "I2<Operation>I2<ShortParam>V2<LongParam>S32<sessionId>";

    PacketFormat serializer = MessageFactory.create(FMT_OPERATION);


    public DeviceOperationCommand(Peer peer) {
        super(null, null, peer);
    }

    public ResultCode sendOperation( int operation, short shortParam, byte[] longParam,String sessionId){
        // A null long parameter is sent as zero bytes; the array supplies both the bytes and their
        // length for the V2 field.
        if(longParam==null)longParam=new byte[0];
        Packet packet = serializer.buildPacket(596, new Object[] {(short) operation, shortParam, longParam, longParam.length, sessionId});
        if (packet != null) {
            try {
                sendPacket(packet);
                return ResultCode.SUCCESS;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ResultCode.FAIL;
    }
}
