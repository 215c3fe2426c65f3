/*
 * Handles extended logout command 0x0332. It finds the connected SessionDevice's session entry for
 * the given id, unbinds that entry from the session, and logs the session out through getSIF().
 * The reply echoes the session id bytes so the peer can match it to the session it closed.
 */
package com.obterel.KX.manager.messages.commands;

import sdk.DeviceSessionInfo;
import sdk.SessionDevice;
import net.Packet;
import net.RequestContext;
import session.Session;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import device.Device;
import packet.format.RequestCommand;

public class LogoutExtCommand extends RequestCommand {
	// -------------------------------------------------------------------
	// Public Constants
	public static final int INCOMMAND_ID = 0x0332;
	public static final String FMT_LOGOUT = "S32<sessionId>";
	// -------------------------------------------------------------------
	// Public Fields
	public String sessionId;

	public LogoutExtCommand() {
		super(FMT_LOGOUT);
		this.setValidationRequired(false);
	}

	// -------------------------------------------------------------------
	@Override
	public Packet handle(RequestContext context) {
		ResultCode rc = ResultCode.SUCCESS;
		// The bytes are taken before any lookup, so the id is echoed on both SUCCESS and
		// SESSION_INVALID replies.
		byte[] sessionIDbytes = sessionId.getBytes();
		System.out.println("CmdLogoutExt.java Logout session:" + sessionId);
		Session session = ManagerFacade.getSessionManager().getSession(sessionId);
		if (session != null) {
			Device d = (Device) context.getConnectedDevice();
			if (d != null && (d instanceof SessionDevice)) {
				// The unbind is per session entry, so other sessions on the same device stay
				// bound. If the device has no entry for this id, only the global logout runs.
				DeviceSessionInfo dsi = ((SessionDevice) d).findSession(sessionId);
				if (dsi != null) {
					ManagerFacade.getLoginManager().unbindSession(dsi, session);
				}
			}
			getSIF().logout(sessionId);
		} else {
			rc = ResultCode.SESSION_INVALID;
		}
		return this.respond(context, rc, sessionIDbytes);
	}
}
