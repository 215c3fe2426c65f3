/*
 * Handles command 0x033E, in which an MR device reports per-target status entries. The entries are
 * stored in the MrStatusStore under the device's session id and device id. No reply is ever sent.
 */
package com.obterel.KX.manager.messages.commands;

import device.MrDevice;
import net.Connection;
import net.Packet;
import net.RequestContext;
import session.MrStatus;
import session.MrStatusStore;
import com.obterel.KX.manager.main.ManagerFacade;
import packet.format.RequestCommand;

public class MrConnectionStatusCommand extends RequestCommand {
	// -------------------------------------------------------------------
	// Public Constants
	public static final int INCOMMAND_ID = 0x033E;

	public static final String FMT_MRCONNECTION_STATUS = "X2A0<mrStatus>[D8<targetId>I2<streamPerm>D1<monitor>D5<reserved>]";
	// -------------------------------------------------------------------
	// Public Fields
	public MrStatus[] mrStatus;

	public MrConnectionStatusCommand() {
		super(FMT_MRCONNECTION_STATUS);
		this.setValidationRequired(false);
	}

	// -------------------------------------------------------------------
	@Override
	public Packet handle(RequestContext context) {
		// The device comes from the command's own connection, not the request context.
		Connection device = this.getConnection().getConnectedDevice();
		if (device != null && device instanceof MrDevice) {
			MrDevice mrdev = (MrDevice) device;
			MrStatusStore msmgr = ManagerFacade.getMrStatusStore();
			String sessId = mrdev.getSessionId();
			// A device without a session stores its status under an empty session key rather than
			// null.
			if (sessId == null) {
				sessId = "";
			}

			msmgr.update(sessId, mrdev.getId(), mrStatus);
		}
		// Null means no response packet, for MR and other devices alike.
		return null;
	}
}
