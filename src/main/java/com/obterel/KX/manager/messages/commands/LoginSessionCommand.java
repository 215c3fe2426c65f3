/*
 * Handles login command 0x0350 and takes one of two paths. If oldSessionId is non-empty, the
 * device resumes its existing session. Otherwise it does a password login through getSIF().login,
 * with type "CLI" for SDK connections and "OSD" for others. In both cases only a managed device in
 * mode 1 may log in. On success the session is bound to the device, and the reply carries the
 * result code, the session id and the user's serialized preferences merged with defaults. Any
 * other outcome is answered with only a result code.
 */
package com.obterel.KX.manager.messages.commands;

import user.User;
import user.UserPreference;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import sdk.SessionDevice;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import session.Session;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import com.obterel.KX.manager.security.LoginResult;
import profile.ProfileException;
import props.ParamMap;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.RequestCommand;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class LoginSessionCommand extends RequestCommand {
	// -------------------------------------------------------------------
	// Private Fields
	private static final Logger logger = Log.getLogger(LoginSessionCommand.class);

	// -------------------------------------------------------------------
	// Public Constants
	public static final int INCOMMAND_ID = 0x0350;
	public static final String FMT_LOGIN_SESSION = "S32<username>S32<password>S32<oldSessionId>";
	public static final String FMT_LOGIN_RESP = "R2<rc>S32<sessionId>S0";
	/**
	 * The layout of packet 0x352, which tells the peer its old session is invalid: a single byte
	 * value between padding.
	 */
	private static final String loginFormat = "X4D1X3";
	// -------------------------------------------------------------------
	// Public Fields
	public String username;
	public String password;
	public String oldSessionId;

	PacketFormat messageBuilder = MessageFactory.create(loginFormat);

	public LoginSessionCommand() {
		super(FMT_LOGIN_SESSION, FMT_LOGIN_RESP);

		this.setValidationRequired(false);
	}

	// -------------------------------------------------------------------

	@Override
	public Packet handle(RequestContext context) {
		Device connectedDevice = (Device) context.getConnectedDevice();
		boolean fromSdk = context.getConnection().isFromSdk();
		// An SDK connection drops its previous session state first, so a failed login never leaves
		// the old session attached.
		if (fromSdk) {
			if ((connectedDevice instanceof SessionDevice)) {
				((SessionDevice) connectedDevice).resetSession();
			}
		}
		// only managed devices in mode 1 (desktop) may log in
		if (connectedDevice == null || !connectedDevice.isManaged() || connectedDevice.getMode() != 1) {
			logger.debug("0x350, Device to login is not managed or is not desktop {}", connectedDevice != null ? connectedDevice.getId() : "");
			return this.respond(context, ResultCode.RX_MUST_BE_MANAGED_DESKTOP);
		}

		LoginResult lr = null;
		ResultCode rc = ResultCode.FAIL;
		String remoteAddr = context.getConnection().getRemoteAddr();
		Session session = null;
		if (fromSdk) {
			{
				// The result defaults to SESSION_INVALID. It becomes SUCCESS only if the old id
				// matches the device's current session id and the session manager still knows that
				// session.
				rc = ResultCode.SESSION_INVALID;
				if (StringUtils.isNotEmpty(oldSessionId)) {
					if ((connectedDevice instanceof SessionDevice)) {
						SessionDevice dev = (SessionDevice) connectedDevice;
						logger.debug("9111 port:      0x350. Login request, username:" + this.username
								+ " SessionId(fromdev): " + this.oldSessionId + " Exist SessionId: " + dev.getSessionId());
						// The check passes only when oldSessionId equals the device's current
						// session id.
						if (!oldSessionId.equals(dev.getSessionId()) == false) {
							session = ManagerFacade.getSessionManager().getSession(oldSessionId);
							if (session != null) {
								rc = ResultCode.SUCCESS;
								session.setMaxInactiveInterval(0);
							}
						}
						if (rc == ResultCode.SESSION_INVALID) {// sdk auto reconnect
																// then tell sdk
																// session invalid
							Packet packet = messageBuilder.buildPacket(0x352, new Object[] { (byte) 0 });
							if (packet != null) {
								SdkConnection h = context.getConnection();
								try {
									h.send(packet);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// A non-empty old id always yields a non-null lr, so the password login below
					// is skipped. A failed resume is then answered with SESSION_INVALID.
					lr = new LoginResult(rc, oldSessionId, null);
				}
			}
		} else {
			{
				rc = ResultCode.SESSION_INVALID;
				if (StringUtils.isNotEmpty(oldSessionId)) {
					MrDevice dev = null;
					// For a BiTReceiverHolder, the session id is checked against its held receiver
					// rather than the holder itself.
					if(connectedDevice instanceof BiTReceiverHolder){
						dev = ((BiTReceiverHolder)connectedDevice).getBiTReceiver();
						
						if(dev == null){
							System.err.println("CmdLoginSessionRm bit 111 id=" + connectedDevice.getId() + " rxBit==null");
						}
						
					}else {
						dev = (MrDevice) connectedDevice;
					}
					
					try {
						logger.debug("     0x350. Login request, username:" + this.username
								+ " SessionId(fromdev): " + this.oldSessionId + " Exist SessionId: " + dev.getSessionId());
					} catch (Exception e) {
					}
					
					if (!oldSessionId.equals(dev.getSessionId()) == false) {
						session = ManagerFacade.getSessionManager().getSession(oldSessionId);
						if (session != null) {
							rc = ResultCode.SUCCESS;
							session.setMaxInactiveInterval(0);
						} 
					}
					
					if (rc == ResultCode.SESSION_INVALID) {
						Packet packet = messageBuilder.buildPacket(0x352, new Object[] { (byte) 0 });
						if (packet != null) {
							SdkConnection h = context.getConnection();
							try {
								h.send(packet);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Set only when an old session id was sent; an empty one leaves lr null and
					// goes to the password login below with login type "OSD".
					lr = new LoginResult(rc, oldSessionId, null);
				}
			}
		}

		if (lr == null) {
			try {
				// Reached only when no old session id was sent. A thrown ResultException supplies
				// the result code, and lr stays null, which forces the failure reply.
				lr = getSIF().login(username, password, null, fromSdk ? "CLI" : "OSD", remoteAddr, connectedDevice.getId());
				rc = lr.getRc();
				if (rc == ResultCode.SUCCESS) {
					logger.debug("0x350,login succeeded from {}", remoteAddr);

					// Credentials are recorded only for non-SDK logins with both a non-empty
					// username and a non-empty password. For a BiTReceiverHolder they go against
					// its held receiver.
					if (!fromSdk && !username.isEmpty() && !password.isEmpty()) {
						// record the credentials used on the device
						MrDevice dev = null;
						if(connectedDevice instanceof BiTReceiverHolder){
							dev = ((BiTReceiverHolder)connectedDevice).getBiTReceiver();
							
							if(dev == null){
								System.err.println("CmdLoginSessionRm bit 222 id=" + connectedDevice.getId() + " rxBit==null");
							}
							
						}else {
							dev = (MrDevice) connectedDevice;
						}
						ManagerFacade.getLoginManager().recordLogin(dev, username, password);
					}

				}
			} catch (ResultException e) {
				rc = e.getResultCode();
			}
		}

		// An expired password still counts as logged in: the session is bound and preferences are
		// returned along with the USER_PASSWORD_EXPIRED code.
		if (lr != null && (rc == ResultCode.SUCCESS || rc == ResultCode.USER_PASSWORD_EXPIRED)) {
			String sessionId = lr.getSessionId();

			// A resumed login already holds its session. A password login looks its session up by
			// the id that login returned.
			if (session == null) {
				session = ManagerFacade.getSessionManager().getSession(sessionId);
			}
			if (session != null) {

				ManagerFacade.getLoginManager().bindSession(connectedDevice, session);

				User user = session.getLoginUser();

				if (user != null) {
					try {
						UserPreference up = getSIF().getUserPreference(sessionId, user.getId());
						ParamMap params;
						if (up != null) {
							// cckmLogoutTimeout is left out of the preferences sent to the device.
							// userType and username are added to them.
							String[] excludes = new String[] { "cckmLogoutTimeout" };
							params = up.getParams(null, excludes);
							params.put("userType", Integer.toString(session.getUserType()));
							params.put("username", user.getName());

						} else {
							params = new ParamMap();
						}
						// The defaults are merged into the user's values, or form the whole set
						// when the user has no stored preferences.
						ParamMap.merge(params, ManagerFacade.getPreferenceManager(null).getDefaults());
						String userPreferenceStr = params.serialize(null);
						// The only reply that carries the session id and preferences.
						return getOutputMatcher().buildPacket(context.getResponseCmd(), new Object[] { rc.getValue(), sessionId, userPreferenceStr });
					} catch (ProfileException e) {
						e.printStackTrace();
						rc = e.getResultCode();
					} catch (ResultException e) {
						rc = e.getResultCode();
					}
				}
			} else {
				rc = ResultCode.UNEXPECTED_FATAL_ERROR;
			}
			// Reached when there is no login user, when preference lookup throws, or when the
			// session is missing. With no login user, rc stays SUCCESS but the reply has no
			// session id.
			logger.debug("0x350, Login success, but user preferences cannot be retrieved {}", remoteAddr);
			return this.respond(context, rc);
		}
		logger.debug("0x350, Login failed from {}, ErrorCode = {}", remoteAddr, rc);
		return this.respond(context, rc);

	}
}
