/*
 * Pushes the thumbnail dimensions to the peer as message 0x0342, with the width and height as
 * two-byte integers after two bytes of padding.
 */
package com.obterel.KX.manager.messages.commands;

import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;
import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Sends the thumbnail size to the device
 * 
 */
public class ThumbnailRequestCommand extends ResponseCommand {
	// -------------------------------------------------------------------
	// Private Fields
	private static final Logger logger = Log.getLogger(ThumbnailRequestCommand.class);

	// -------------------------------------------------------------------
	// Private constant
	private static final String sizeFormat = "X2I2<width>I2<height>";

	PacketFormat messageBuilder = MessageFactory.create(sizeFormat);

	public ThumbnailRequestCommand(Peer peer) {
		super(null, null, peer);
	}

	public ResultCode sendThumbnailSize() {
		// The size is fixed at a width of 200 and a height of 150.
		Packet packet = messageBuilder.buildPacket(0x0342, new Object[] { 200, 150 });
		// Unlike TargetStateCommand, a packet that cannot be built is reported as FAIL.
		if (packet != null) {
			try {
				this.sendPacket(packet);
				return ResultCode.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the build returns null or the send throws.
		return ResultCode.FAIL;
	}
}
