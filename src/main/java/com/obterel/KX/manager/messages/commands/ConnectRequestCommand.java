/*
 * Builds a connect request (command 574), sends it to a peer and waits for the response. Both
 * connect overloads pack the entity id, the stream mask, the session id and a mode byte in
 * FMT_CONNECT_REQUEST field order. A null entity falls back to the dummy entity's id. A packet
 * that fails to build yields FAIL and nothing is sent.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import app.camera.CameraDevice;
import device.DeviceBase;
import device.Entity;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class ConnectRequestCommand extends ResponseCommand {


    /**
     * The argument array follows these fields in order; the trailing X1 takes no argument, so four
     * values fill this format.
     */
    private static final String FMT_CONNECT_REQUEST = "D8<id>D1<connStreams>S32<sessionId>D1<mode>X1";

    PacketFormat serializer = MessageFactory.create(FMT_CONNECT_REQUEST);

    
    
    public ConnectRequestCommand(Peer peer) {
        super(null, null, peer);
    }

    
    
    public ResultCode connect(byte mode, Entity entity, byte connStreams, String sessionId) {

        byte m = 0;

        // Only mode 4 sets bit 0x40 in the sent mode byte, so mode 4 sends 0x40 and mode 3 sends
        // 0.
        if (mode == 4) {

            m |= 0x40;

        }

        Packet packet = serializer.buildPacket(574, new Object[] {(entity == null) ? DeviceBase.DUMMY_ENTITY.getIdBytes() : entity.getIdBytes(), connStreams, sessionId, m});

        if (packet != null) {

            return sendWithResponse(packet);

        }

        return ResultCode.FAIL;

    }

    /**
     * Same encoding as the Entity overload, but takes a CameraDevice.
     */
    public ResultCode connect(byte mode, CameraDevice entity, byte connStreams, String sessionId) {

        byte m = 0;

        if (mode == 4) {

            m |= 0x40;

        }

        Packet packet = serializer.buildPacket(574, new Object[] {(entity == null) ? DeviceBase.DUMMY_ENTITY.getIdBytes() : entity.getIdBytes(), connStreams, sessionId, m});

        if (packet != null) {

            return sendWithResponse(packet);

        }

        return ResultCode.FAIL;

    }

}
