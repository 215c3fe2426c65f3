/*
 * Defines the incoming connection-start message (0x106) with validation off. Its fields match
 * FMT_CONNECTION_START. Subclasses call parseIds to get hex forms of the ids, then
 * startConnection. The base handle does nothing and returns no reply.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;

import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.HexCodec;

public class ConnectionStartCommand extends RequestCommand {
    public static final int INCOMMAND_ID = 0x106;
    public static final String FMT_CONNECTION_START = "D8<rxId>D8<targetId>D1<streams>D1<mode>D1<resultStreams>S32<sessionId>";

    public byte [] rxId;

    public byte [] targetId;

    public byte streams;

    public byte mode;

    public byte resultStreams;

    public String sessionId;

    protected String rxIdStr;
    protected String targetIdStr;

    public ConnectionStartCommand() {
        super(FMT_CONNECTION_START);
        setValidationRequired(false);
    }

    /**
     * Fills rxIdStr and targetIdStr from the decoded byte ids, so it must run before those strings
     * are read; the request context is not consulted.
     */
    protected void parseIds(RequestContext requestContext) {

        rxIdStr = HexCodec.toHex(rxId);
        targetIdStr = HexCodec.toHex(targetId);
    }

    @Override
    public Packet handle(RequestContext requestContext) {
        return null;
    }

    public void startConnection(String sessionId,String rxId,String targetId, byte streams, byte mode) {
        ManagerFacade.getConnectionManager().connect(sessionId,rxId,targetId,streams,mode);
    }

}
