package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

import device.Device;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import session.Session;

/**
 * A request about a session: SUCCESS while the session is valid, SESSION_INVALID otherwise. With
 * sessionFlag set, a valid session is also bound to the device that asks.
 */
public class SessionBaseCommand extends RequestCommand {
	public static final String FMT_SESSION = "S32<sessionId>";

	public String sessionId;

	protected boolean sessionFlag;

	public SessionBaseCommand() {
		super(FMT_SESSION);
	}

	@Override
	public Packet handle(RequestContext context) {
		Session session = ManagerFacade.getSessionManager().getSession(sessionId);
		if (session == null) {
			return respond(context, ResultCode.SESSION_INVALID);
		}
		if (sessionFlag) {
			ManagerFacade.getLoginManager().bindSession((Device) context.getConnectedDevice(), session);
		}
		return respond(context, ResultCode.SUCCESS);
	}
}
