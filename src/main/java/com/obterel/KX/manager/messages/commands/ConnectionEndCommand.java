/*
 * Defines the incoming connection-end message (0x108) with validation turned off. The fields named
 * in FMT_CONNECTION_END hold the decoded values that subclasses read. handle here does nothing and
 * returns no reply packet.
 */
package com.obterel.KX.manager.messages.commands;

import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

public class ConnectionEndCommand extends RequestCommand {

    public static final int INCOMMAND_ID = 0x108;

    public static final String FMT_CONNECTION_END = "D8<rxId>D8<targetId>D1<streams>S32<sessionId>";

    public byte [] rxId;

    public byte [] targetId;

    public byte streams;

    public String sessionId;

    public ConnectionEndCommand() {
        super(FMT_CONNECTION_END);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext) {

        return null;
    }
}
