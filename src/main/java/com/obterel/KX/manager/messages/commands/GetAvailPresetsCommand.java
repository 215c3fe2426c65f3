/*
 * Answers a request for the presets a session may use. The session ID comes from the request, the
 * presets come from getSIF(), and the list is sent as a SUCCESS reply. Lookup failures become
 * error packets instead.
 */
package com.obterel.KX.manager.messages.commands;

import device.Device;
import device.Preset;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;

/**
 * Get the list of available presets for user.
 */
public class GetAvailPresetsCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x0308;
	public final static String FMT_GET_AVAIL_PRESETS = "S32<sessionId>";
	public final static String FMT_GET_AVAIL_PRESETS_RESP =
		"R2<rc>A0[D8<tvwallIdBytes>S32<name>S64<Description>]";
	
	public GetAvailPresetsCommand() {
		super(FMT_GET_AVAIL_PRESETS, FMT_GET_AVAIL_PRESETS_RESP);
	}
	
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		Device dev = (Device)request.getConnectedDevice();
		Preset[] presets = null;
		try {
			// With no connected device, a stack trace is printed but no reply is built here.
			// presets stays null, so the request ends with PRESET_DOES_NOT_EXIST.
			if (dev == null) {
				(new Exception("CmdGetPresetList: dev==null")).printStackTrace();
			} else {
				presets = getSIF().getPresets(sessionId, 1);
			}
		} catch (ResultException e) {
			// A ResultException is answered with its own result code through respond.
			return respond(request, e.getResultCode());
		}
		
		// A null list is answered with PRESET_DOES_NOT_EXIST, while an empty array goes on to be
		// sent as a SUCCESS reply with no entries.
		if (presets == null)
			return new Packet(request.getRawPacket(), ResultCode.PRESET_DOES_NOT_EXIST.getValue());
		
		// The list is written straight to the connection, and handle returns no packet.
		getOutputMatcher().send(
				new AppConnectionSender(this, getConnection()), 
				request.getResponseCmd(), 
				new Object[] { ResultCode.SUCCESS.getValue(), presets });
		return null;
	}
}
