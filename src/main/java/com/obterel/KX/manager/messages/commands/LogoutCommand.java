/*
 * Handles logout command 0x0302 for one session id. If the session exists, it is unbound from the
 * connected device, a BiTReceiverHolder is notified through onLogout, and the session is logged
 * out through getSIF(). A successful logout over a non-SDK connection also removes the device, or
 * its held receiver, from the login manager. The reply is suppressed while the device is in
 * upgrade phase 1.
 */
package com.obterel.KX.manager.messages.commands;

import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import session.Session;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import packet.format.RequestCommand;

public class LogoutCommand extends RequestCommand {
	// -------------------------------------------------------------------
	// Public Constants
	public static final int INCOMMAND_ID = 0x0302;
	public static final String FMT_LOGOUT = "S32<sessionId>";

	// -------------------------------------------------------------------
	// Public Fields
	public String sessionId;

	public LogoutCommand() {
		super(FMT_LOGOUT);

		this.setValidationRequired(false);
	}

	// -------------------------------------------------------------------

	@Override
	public Packet handle(RequestContext context) {
		// The result stays SUCCESS unless the session id is unknown.
		ResultCode rc = ResultCode.SUCCESS;

		// Assumes the connection is an SdkConnection, which supplies the remote port.
		System.out.println("CmdLogout.java Logout session:" + sessionId + " from IP:" + context.getConnection().getRemoteAddr() + " Port:"
				+ context.getConnection().getEndPoint().getRemotePort());

		Session session = ManagerFacade.getSessionManager().getSession(sessionId);
		Device dev = null;
		MrDevice bit = null;
		if (session != null) {
			Device connectedDev = (Device) context.getConnectedDevice();
			if (connectedDev != null) {
				ManagerFacade.getLoginManager().unbindSession(connectedDev, session);
				// The held receiver is captured before onLogout runs, so it can be removed from
				// the login manager below.
				if(connectedDev instanceof BiTReceiverHolder){
					bit =((BiTReceiverHolder)connectedDev).getBiTReceiver();
					((BiTReceiverHolder)connectedDev).onLogout();
				}
			}
			
			// The session is logged out even when no device is connected.
			getSIF().logout(sessionId);     
		} else {
			rc = ResultCode.SESSION_INVALID;
		}

		// Device cleanup runs only after a successful logout. An unknown session leaves the login
		// manager untouched.
		dev = (Device) context.getConnectedDevice();
		if(rc == ResultCode.SUCCESS && dev != null){
			boolean fromSdk = context.getConnection().isFromSdk();
			// A plain MrDevice is removed directly.
			if (!fromSdk && dev instanceof MrDevice) {
				MrDevice rxdev = (MrDevice) dev;  
				ManagerFacade.getLoginManager().removeDevice(rxdev);
			}
			
			// A holder is removed through the receiver captured above. Nothing is removed if it
			// had none.
			if (!fromSdk && dev instanceof BiTReceiverHolder && bit !=null) {
				 
				ManagerFacade.getLoginManager().removeDevice(bit);
			}
			
		}
		
		// no response while the device is in upgrade phase 1
		if (dev != null && dev.getUpgradeStatus() != null && dev.getUpgradeStatus().phase == 1) {
		} else {
			return this.respond(context, rc);
		}

		return null;
	}
}
