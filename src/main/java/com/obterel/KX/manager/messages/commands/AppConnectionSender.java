/*
 * Adapts an SdkConnection to the PacketSender interface used for chunked sending. send passes each
 * packet straight to the connection and returns SUCCESS, ignoring the command, id, subpacket and
 * length arguments. An IOException from the connection propagates to the caller.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import net.SdkConnection;
import net.Packet;
import packet.CommandBase;
import packet.format.PacketAttr;
import packet.format.PacketSender;

public class AppConnectionSender implements PacketSender{

	final CommandBase owner;
	private SdkConnection appConnection;

	public AppConnectionSender(CommandBase owner, SdkConnection appConnection) {
		super();
		this.owner = owner;
		this.appConnection =  appConnection;
	}


	@Override
	public ResultCode send(Packet packet, int cmd, long packetId, int nbrSubpacket, long processedLength) throws IOException {


		appConnection.send(packet);

		return ResultCode.SUCCESS;
	}


	@Override
	public PacketAttr getPacketAttr() {

		return new PacketAttr();
	}

}
