/*
 * Sends raw byte payloads to a peer, either as one fixed-size packet or split into chunks over the
 * peer's app connection.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

/**
 * Outbound command 0x146 carrying exactly 27 bytes; LENGTH_PARAM matches the D27 field. With a
 * command given, sendBytes sends any length in chunks instead.
 */
public class SendBytesCommand extends ResponseCommand
{
	private final static String FMT_SEND_BYTES = "D27<bytes>";
	public static final int LENGTH_PARAM = 27;
	
	PacketFormat sendCmd = MessageFactory.create(FMT_SEND_BYTES);
	public SendBytesCommand(Peer peer)
	{
		super(null, null, peer);
	}
	/**
	 * Any exception while building or sending, not only an IOException, is printed and turned into
	 * SEND_DATA_FAIL; a null packet is skipped and still returns SUCCESS.
	 */
	public ResultCode sendBytes(byte[] bytes)
    {
	    try
	    {
	        Packet packet = sendCmd.buildPacket(0x146,  
	            new Object [] { bytes });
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

	/**
	 * Sends bytes[offset, offset+length) under the caller's command ID; the chunking and the
	 * result code come from PacketFormat.sendChunked.
	 */
	public ResultCode sendBytes(int cmd, byte[] bytes, int offset, int length) {

		return PacketFormat.sendChunked(
				new AppConnectionSender(this, getPeer().getAppConnection()),
				cmd,bytes, offset, length);
	}
}
