/*
 * Pushes a single target's enabled state to the peer as message 0x230, made of an int target id
 * followed by one flag byte.
 */
package com.obterel.KX.manager.messages.commands;

import net.Peer;
import net.Packet;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;
import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;

/**
 * Sends a target's state to the device
 * 
 */
public class TargetStateCommand extends ResponseCommand {
	// -------------------------------------------------------------------
	// Private constant
	private static final String stateFormat = "I4D1";

	PacketFormat messageBuilder = MessageFactory.create(stateFormat);

	public TargetStateCommand(Peer peer) {

		super(null, null, peer);
	}

	public ResultCode sendTargetState(int targetId, boolean enabled) {
		// The boolean is sent as byte 1 for enabled and 0 for disabled.
		byte byEnabled = enabled ? (byte) 1 : 0;
		Packet packet = messageBuilder.buildPacket(0x230, new Object[] { targetId, byEnabled });

		// If the packet cannot be built, nothing is sent and the result is still SUCCESS.
		if (packet != null) {
			try {
				this.sendPacket(packet);
			} catch (IOException e) {
				e.printStackTrace();
				// Only a failed send is reported, as SEND_DATA_FAIL.
				return ResultCode.SEND_DATA_FAIL;
			}
		}

		return ResultCode.SUCCESS;
	}
}
