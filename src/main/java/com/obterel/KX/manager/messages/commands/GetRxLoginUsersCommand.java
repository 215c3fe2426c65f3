/*
 * Reports which user is logged in on each receiver. The requested IDs are resolved to devices;
 * when collectIds returns an Integer.MAX_VALUE marker, a device list from listDevices is used
 * instead. Each device with a session ID whose session still exists yields one RxLoginUser pairing
 * the session with the device. The entries are sent on the connection, and an empty result is
 * answered with DEVICE_NOT_FOUND.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceFactory;
import device.Device;
import device.MrDevice;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import session.Session;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

public class GetRxLoginUsersCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x314;
	public final static String FMT_GET_RX_LOGINUSERS = 
			"A0<devIds>[D8]S32<sessionId>";
	public final static String FMT_GET_RX_LOGINUSERS_RESP =
		"R2<rc>A0[D8<rxIdBytes>S32<rxName>D8<userIdBytes>S32<username>D1<userRole>X1D8<loginTimeBytes>]";
	
	public GetRxLoginUsersCommand() {
		super(FMT_GET_RX_LOGINUSERS, FMT_GET_RX_LOGINUSERS_RESP);
	}
	
	public byte[][] devIds;
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		List<String> devIdSet = new ArrayList<String>();
		int dispatch = DeviceFactory.collectIds(devIds, devIdSet);
		DeviceFactory factory = ManagerFacade.getDeviceFactory();
		Device[] devs = null;
		// Specific IDs are looked up in one call; otherwise listDevices is called with the fixed
		// argument shown.
		if (dispatch != Integer.MAX_VALUE && dispatch != Integer.MAX_VALUE - 1) {
			devs = factory.getDevices(devIdSet.toArray(new String[0]));
		} else
			devs = factory.listDevices(2147483605);
		
		RxLoginUser[] usersAry;
		if(devs != null){
			RxLoginUser[] tmp = new RxLoginUser[devs.length];
			int j = 0;
			for (Device dev : devs) {
				// Devices without a session ID are skipped, as are those whose session getSIF() no
				// longer finds.
				String sessionId = dev.getSessionId();
				if (sessionId != null) {
					Session session = getSIF().getSession(sessionId, null);
					// Each kept device must be an MrDevice for the cast to succeed.
					if (session != null)
						tmp[j++] = new RxLoginUser(session, ((MrDevice)dev));
				}
			}
			// Trims tmp to the j entries; if every device had a live session, the array is used
			// without copying.
			if (j < devs.length)
				usersAry = Arrays.copyOf(tmp, j);
			else
				usersAry = tmp;
		} else {
			// A null device array becomes an empty array, which the check below turns into
			// DEVICE_NOT_FOUND.
			usersAry = new RxLoginUser[0];
		}
		
		if (usersAry == null || usersAry.length == 0)
			return new Packet(request.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
			
		getOutputMatcher().send(
				new AppConnectionSender(this, getConnection()), 
				request.getResponseCmd(), 
				new Object[] { ResultCode.SUCCESS.getValue(), usersAry });
		return null;
	}

}
