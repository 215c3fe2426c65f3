/*
 * Handles notice 0x12A that a receiver switched to or from its local PC. It records the action as
 * a device attribute, logs it, and schedules a SwitchedPcNotifyTask so the rest of the manager
 * learns about it. It sends no reply.
 */
package com.obterel.KX.manager.messages.commands;

import device.MrDevice;
import util.HexCodec;
import net.Connection;
import net.Packet;
import net.SdkConnection;
import net.RequestContext;
import packet.format.RequestCommand;

public class TxLocalPcChangedCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x12A; 

    public byte[] rxId; // D8 in 0x12A 
    public byte action;
    public String sessionId; // S32
    
    public final static String FMT_TX_LOCAL_PC_CHANGED = 
        "X4<reserved>D8<rxId>D1<action>S32<sessionId>";

    public TxLocalPcChangedCommand()
    {
        super(FMT_TX_LOCAL_PC_CHANGED);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext)
    {
        final Connection connection = requestContext.getConnectedDevice();
        final SdkConnection peerConnection = requestContext.getConnection();
        // This check also rejects a null connection, so packets from anything other than an
        // MrDevice are ignored.
        if(connection instanceof MrDevice)
        {
            final MrDevice source = (MrDevice)connection;
            // The raw action byte is stored under "switched2LocalPC", and each notice overwrites
            // the previous value.
            source.setAttribute("switched2LocalPC", action); 
            
            // The log shows the connected device's own ID next to the hex rxId taken from the
            // packet, so any difference between the two is visible.
            System.err.printf(
                "********[0x12A]: rxId=%s(%s@%s), action=%d%n",
                source.getId(), 
                HexCodec.toHex(rxId),
                peerConnection.getRemoteAddr(), 
                action);
            
            // notify about the switch after a short delay
            new SwitchedPcNotifyTask(source, peerConnection, action).schedule();
        }
        return null;
    }
}
