/*
 * Returns the receiver devices visible to a session. SDK callers get the factory's receiver list
 * for the session. Device callers get the list for their own connected MrDevice, filtered again by
 * the factory. The list is sent on the connection, and a ServiceException becomes a reply carrying
 * its result code.
 */
package com.obterel.KX.manager.messages.commands;

import error.ServiceException;
import device.DeviceFactory;
import device.Device;
import device.MrDevice;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

public class GetRxListCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x310;
	public final static String FMT_GET_RX_LIST = 
			"S32<sessionId>";
	public final static String FMT_GET_RX_LIST_RESP = 
			"R2<rc>A0[D8<idBytes>S32<name>X1D1<enabledStreams>X2D4<ipAddrBytes>S64<altDesc>]";
	
	public GetRxListCommand() {
		super(FMT_GET_RX_LIST, FMT_GET_RX_LIST_RESP);
	}
	
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		Device dev = (Device)request.getConnectedDevice();
		DeviceFactory factory = ManagerFacade.getDeviceFactory();
		boolean fromSdk = request.getConnection().isFromSdk();
		try {
			MrDevice[] results;
			if (fromSdk)
				results = factory.listRxDevices(sessionId, true, false);
			else {
				// The connected device is cast without a check, so non-SDK callers need an
				// MrDevice bound to their connection.
				MrDevice mrDev = ((MrDevice)dev);
				results = factory.listRxDevicesFor(sessionId, mrDev);
				
				results = ManagerFacade.getDeviceFactory().filterRxDevices(mrDev, results, "0x310");
			}
			// Only null counts as not found here; an empty array is sent as a SUCCESS reply with
			// no entries.
			if (results == null)
				return new Packet(request.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
			
			getOutputMatcher().send(
					new AppConnectionSender(this, getConnection()), 
					request.getResponseCmd(), 
					new Object[] { ResultCode.SUCCESS.getValue(), results });
		} catch (ServiceException e) {
			e.printStackTrace();
			// The exception's own result code is the reply, so listing and filtering failures
			// reach the caller.
			return new Packet(request.getRawPacket(), e.getResultCode().getValue());
		}
		return null;
	}
}
