/*
 * Applies one operation to a set of devices. The request's device IDs are converted to hex strings
 * and passed to the device factory, together with the selector, operation and both parameters. The
 * factory's result is the only content of the reply.
 */
package com.obterel.KX.manager.messages.commands;

import util.HexCodec;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import com.obterel.KX.manager.main.ManagerFacade;

public class GroupActionCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x256;
	
	public final static String FMT_GENERAL_GROUP_ACTION = "I2<selector>A0<devIds>[D8]I2<operation>I2<shortParam>V2<longParam>S32<sessionId>";

	public GroupActionCommand() {
		super(FMT_GENERAL_GROUP_ACTION);
	}

	public short selector;
	public byte[][] devIds;
	public short operation;
	public short shortParam;
	public byte[] longParam;
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		// devIds must be non-null because its length is read directly. An empty array gives an
		// empty idSet, and each ID keeps its index.
		String[] idSet = new String[devIds.length];
		for (int i = 0; i < devIds.length; i++)
			idSet[i] = HexCodec.toHex(devIds[i]);
		// The value from performGroupAction goes straight to respond, so the reply carries that
		// result and no data.
		return respond(request,
				ManagerFacade.getDeviceFactory().performGroupAction(operation, selector, idSet, shortParam, longParam,
						sessionId));
	}

}
