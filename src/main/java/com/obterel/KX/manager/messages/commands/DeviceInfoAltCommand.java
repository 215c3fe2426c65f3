/*
 * Reuses the device-info exchange under the alternate inbound command ID 0x124.
 */
package com.obterel.KX.manager.messages.commands;

public class DeviceInfoAltCommand extends DeviceInfoCommand {
	public final static int INCOMMAND_ID = 0x124;

	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}
	
	
}
