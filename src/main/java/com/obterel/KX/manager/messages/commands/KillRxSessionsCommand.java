/*
 * Handles request 0x312, which ends the sessions of the listed receivers. It converts each 8-byte
 * receiver ID to hex and replies with the result code returned by killRxSessions.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import util.HexCodec;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

public class KillRxSessionsCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x312; 

    private final static Logger logger = Log.getLogger(KillRxSessionsCommand.class);
    
    public final static String FMT_KILL_RX_SESSIONS = "A0<devIds>[D8]S32<sessionId>";
    public byte[][] devIds;
    public String sessionId;

    public KillRxSessionsCommand()
    {
        super(FMT_KILL_RX_SESSIONS); 
    }

    @Override
    public Packet handle(RequestContext requestContext)
    {
        // An empty ID array passes an empty string array, and the reply still carries whatever
        // code killRxSessions returns.
        final int size = devIds.length;
        String[] rxIds = new String[size];
        
        for(int i = 0; i < size; i++)
        	rxIds[i] = HexCodec.toHex(devIds[i]);
        
        return respond(requestContext, 
            getSIF().killRxSessions(sessionId, rxIds));
    }
}
