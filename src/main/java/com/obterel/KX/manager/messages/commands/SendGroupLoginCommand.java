/*
 * Sends a group login to a peer as packet 0x268, made of a 16-byte group ID followed by a user
 * name and password, each in a 32-character string field.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class SendGroupLoginCommand extends ResponseCommand
{
	private static final String FMT_GROUP_LOGIN = 
	        "D16<groupId>S32<username>S32<password>";
	
	PacketFormat sendCmd = MessageFactory.create(FMT_GROUP_LOGIN);

	public SendGroupLoginCommand(Peer peer)
	{
		super(null, null, peer);
	}
	
	public ResultCode sendGroupLogin(byte[] groupId, String username, String password)
    {
	    try
	    {
	        // Any exception while building or sending is printed and returned as SEND_DATA_FAIL; a
	        // null packet is skipped and still returns SUCCESS.
	        Packet packet = sendCmd.buildPacket(0x268, new Object [] { 
	                groupId, 
	                username,
	                password
	        });
            if(packet != null)
                sendPacket(packet);
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        return ResultCode.SEND_DATA_FAIL;
	    }
        return ResultCode.SUCCESS;
    }

}
