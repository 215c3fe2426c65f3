/*
 * Sends the device a list of presets as message 0x172. The list is taken from the preset service
 * for the given session, using the peer's connected device. A failed lookup or a missing device
 * produces an empty list rather than an error. The method always returns SUCCESS.
 */
package com.obterel.KX.manager.messages.commands;

import device.Device;
import device.Preset;
import net.Peer;
import packet.format.ResponseCommand;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;

public class PresetListChangedCommand extends ResponseCommand {
	// -------------------------------------------------------------------
	// Private Constants
	private static final String presetFormat = "R2<rc>A0[D8<tvwallIdBytes>S32<name>S64<Description>]";

	// -------------------------------------------------------------------
	public PresetListChangedCommand(Peer peer) {
		// The only output format is the preset list: a result code followed by an array of id,
		// name and description entries.
		super(null, null, presetFormat);
		this.setPeer(peer);
	}

	public ResultCode sendPresetList(String sessionId) {
		Preset[] presets = null;
		try {
			Device rx = ((Device) this.getPeer().getAppConnection().getConnectedDevice());
			if (rx == null) {
				(new Exception("CmdPresetListChangedMr: dev==null")).printStackTrace();
			} else {
				// The device is used only to decide whether to fetch; it is not passed to the
				// preset service.
				presets = ManagerFacade.getPresetService().getPresets(sessionId, 1);
			}
		} catch (ResultException e) {
			presets = null;
		}
		// Sending an empty array keeps the message well formed when the lookup failed.
		if (presets == null) {
			presets = new Preset[0];
		}
		// The result code field is always 0, even when the list is empty because of an error.
		getOutputMatcher().send(new AppConnectionSender(this, this.getPeer().getAppConnection()), 0x172, new Object[] { 0, presets });
		return ResultCode.SUCCESS;
	}
}
