package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

/**
 * Outbound notice that tells a peer some shared list or setting has changed. The public overloads
 * fill in default values and all funnel into one private method. That method builds packet 0x114
 * from a change code, an algorithm ID and a value, then sends it to the peer.
 */
public class ChangedNotifyCommand extends ResponseCommand
{
	/**
	 * Change codes passed as the first argument to sendChange and sent as a single byte.
	 */
	public static final int TARGET_LIST_CHANGED = 1;
	public static final int PRESET_LIST_CHANGED = 2;
	public static final int TX_AES_KEY_CHANGED  = 3;
	public static final int CLI_LOGIN_MODE_CHANGED  = 4;
	public static final int VMCN_LIST_CHANGED       = 5;
	
	private static final String FMT_CHANGED_NOTIFY = "D1D1V2";
	PacketFormat sendCmd = MessageFactory.create(FMT_CHANGED_NOTIFY);

	public ChangedNotifyCommand(Peer p)
	{
		super(null, null, p);
	}

	public ResultCode sendChange(int change)
	{
		// With no value or algorithm given, a two-byte zero value and algorithm 0 are sent.
		return sendChange(change, (byte) 0, new byte[] { 0, 0 });
	}
	
    public ResultCode sendChange(int change, byte[] value)
    {
        return sendChange(change, (byte) 0, value);
    }

    public ResultCode sendChange(int change, byte algoId)
	{
    	return sendChange(change, algoId, new byte[] { 0, 0 });
	}
	
	private ResultCode sendChange(int change, byte algoId, byte[] value)
	{
		// The objects follow the format order: the change code truncated to a byte, algoId, and
		// the value bytes with their length for V2.
		Packet packet = sendCmd.buildPacket(0x114, new Object[] { 
		        (byte) change, 
		        algoId, 
		        value, 
		        value.length
		});

		// If buildPacket returns null, nothing is sent and SUCCESS is still returned; only an
		// IOException from the send yields SEND_DATA_FAIL.
		if (packet != null)
		{
			try
			{
                sendPacket(packet);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return ResultCode.SEND_DATA_FAIL;
			}
		}
		return ResultCode.SUCCESS;
	}
}
