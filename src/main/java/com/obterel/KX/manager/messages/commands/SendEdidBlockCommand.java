/*
 * Sends one 128-byte EDID block to a peer as packet 0x344, with an X4 field ahead of the data.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class SendEdidBlockCommand extends ResponseCommand
{
	private static final String FMT_SEND_EDID_BLOCK = "X4D128";
	
	PacketFormat sendCmd = MessageFactory.create(FMT_SEND_EDID_BLOCK);
	public SendEdidBlockCommand(Peer peer)
	{
		super(null, null, peer);
	}
	public ResultCode sendBlock(byte[] block)
    {
	    try
	    {
	        // The trailing 0 fills the 32-bit X4 field. A null packet is skipped with SUCCESS, and
	        // only an IOException gives SEND_DATA_FAIL.
	        Packet packet = sendCmd.buildPacket(0x344,  
                new Object [] { block, 0 });  // pad 32bit
            if(packet != null)
                sendPacket(packet);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return ResultCode.SEND_DATA_FAIL;
        }
        return ResultCode.SUCCESS;
    }

}
