package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import net.Peer;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class SendBytesCommand2 extends ResponseCommand {

	public SendBytesCommand2(Peer peer) {
		super(null, null, peer);
	}


	public ResultCode sendBytes(int cmd, byte[] bytes, int offset, int length) {

		ResultCode result = PacketFormat.sendChunked(
				new AppConnectionSender(this, getPeer().getAppConnection()),
				cmd,bytes, offset, length);

		return result;
	}
}
