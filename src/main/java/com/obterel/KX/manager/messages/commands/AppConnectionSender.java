package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import network.AppConnection;
import network.Packet;
import packet.PacketAttr;
import packet.PacketWriter;

public class AppConnectionSender implements PacketWriter{

	final SendBytesCommand2 owner;
	private AppConnection appConnection;

	public AppConnectionSender(SendBytesCommand2 sendBytesCmd, AppConnection appConnection) {
		super();
		this.owner = sendBytesCmd;
		this.appConnection =  appConnection;
	}


	@Override
	public ResultCode write(Packet packet, int cmd, long packetId, int nbrSubpacket, long processedLength) throws IOException {


		appConnection.send(packet);

		return ResultCode.SUCCESS;
	}


	@Override
	public PacketAttr getPacketAttr() {

		return new PacketAttr();
	}

}
