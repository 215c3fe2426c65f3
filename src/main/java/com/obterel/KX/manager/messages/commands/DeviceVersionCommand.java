/*
 * Handles incoming version announcement 0x120 on a management host and starts device discovery
 * unless the announcing host is filtered out. The handler never replies directly.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import device.DeviceFactory;
import device.DeviceVersionParam;
import org.apache.commons.lang3.StringUtils;
import packet.CommandBase;
import net.Packet;
import net.RequestContext;
import host.HostSettings;

public class DeviceVersionCommand extends CommandBase
{
	public static final int INCOMMAND_ID = 0x120;
    public final static String FMT_VERSION = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>"
    	+ "S32<devName>D4<ipAddr>D8<primaryId>D4<primaryIpAddr>S32<groupId>";
    
    public final static String FMT_VERSION_RESP = "I2<devType>I4<hwVersion>I4<fwVersion>"
    	+ "D8<devId>S32<devName>D4<ipAddr>I2<port>";
	
	public DeviceVersionCommand() {
		
		super(FMT_VERSION, DeviceVersionParam.class, FMT_VERSION_RESP, null);
		setValidationRequired(false);
	}
	
	@Override
	public Packet handle(RequestContext requestContext) {
		DeviceVersionParam param = (DeviceVersionParam)getInParam();
		// init() must run before the host and groupId fields below are read.
		param.init(); // initialize its fields.
		
		HostSettings settings = ManagerFacade.getHostSettings();
		
		// Only a ManagementDevice need to perform the following sequence:
		if(!settings.isManagementDevice())
			return null;
		
		// ignore versions from foreign hosts that are not accepted here
		if(!StringUtils.isBlank(param.mHost) &&
			!param.mHost.equals("0.0.0.0") &&
			!settings.getLocalAddress().equals(param.mHost) &&
			! (StringUtils.isNotBlank(param.groupId) && 
			        param.groupId.equals(settings.getGroupId())) &&
			(settings.findByAddress(param.mHost) == null || 
				(!settings.isAnyGroupAllowed() && !StringUtils.isBlank(param.groupId)))) 
		{
			return null;
		}
		
		DeviceFactory.startDiscovery();
		return null;
	}
}
