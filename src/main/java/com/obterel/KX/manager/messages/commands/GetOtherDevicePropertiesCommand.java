/*
 * Returns a named property string for one device, given its ID and the caller's session. A SUCCESS
 * reply echoes the ID with the properties; anything else is answered with FAIL alone.
 */
package com.obterel.KX.manager.messages.commands;

import util.HexCodec;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

public class GetOtherDevicePropertiesCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x222;
	public final static String FMT_GET_OTHER_DEVICE_PROPERTIES = 
			"D8<devId>S0<propertyName>S32<sessionId>";
	public final static String FMT_GET_OTHER_DEVICE_PROPERTIES_RESP = 
			"R2<rc>D8<devId>S0<properties>";
	
	public GetOtherDevicePropertiesCommand() {
		super(FMT_GET_OTHER_DEVICE_PROPERTIES, FMT_GET_OTHER_DEVICE_PROPERTIES_RESP);
	}
	
	public byte[] devId;
	public String propertyName;
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		ResultCode rc = ResultCode.SUCCESS;
		// Once rc is FAIL nothing later resets it to SUCCESS, so a missing devId always ends in a
		// FAIL reply.
		if (devId == null)
			rc = ResultCode.FAIL;
		
		String properties = ManagerFacade.getDeviceFactory().getDeviceProperties(sessionId, HexCodec.toHex(devId), propertyName);
		// Only a null result from the factory means failure; an empty string still counts as
		// success.
		if (properties == null)
			rc = ResultCode.FAIL;
		
		// Success builds a packet echoing devId with the properties text. Failure goes through
		// respond and carries only the code.
		if (rc == ResultCode.SUCCESS)
			return getOutputMatcher().buildPacket(request.getResponseCmd(), new Object[] { rc.getValue(), devId, properties });
		else
			return respond(request, rc);
	}
}
