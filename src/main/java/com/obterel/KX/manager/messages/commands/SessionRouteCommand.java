/*
 * Builds and sends packet 0x130, which names an 8-byte source ID, an 8-byte destination ID, a
 * stream byte and a session ID in an S32 field. The static builder shares one format across
 * instances, so callers can get the packet without a Peer.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class SessionRouteCommand extends ResponseCommand {
    private final static String FMT_SESSION_ROUTE = "D8<srcId>D8<destId>D1<streams>S32<sessionId>";

    static PacketFormat format = MessageFactory.create(FMT_SESSION_ROUTE);

    public SessionRouteCommand(Peer peer) {
        super(null, null, peer);
    }

    public static Packet buildSessionRoute(byte[] srcId, byte[] destId, byte streams, String sessionId) {
        return format.buildPacket(0x130, new Object[] { srcId, destId, streams, sessionId });
    }

    public ResultCode sendSessionRoute(byte[] srcId, byte[] destId, byte streams, String sessionId) {
        Packet response = buildSessionRoute(srcId, destId, streams, sessionId);
        // A null packet from the builder is not sent but is still reported as SUCCESS. Only an
        // IOException while sending yields SEND_DATA_FAIL.
        if (response != null) {
            try {
                this.sendPacket(response);
            } catch (IOException e) {
                e.printStackTrace();
                return ResultCode.SEND_DATA_FAIL;
            }
        }
        return ResultCode.SUCCESS;
    }

}
