/*
 * Handles config-changed message 0x010E from a connected device. If the device id in the message
 * matches the device on this connection, it sends request 275 back to that device; otherwise it
 * logs a warning. No reply packet is returned in either case.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import device.Device;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.HexCodec;

public class DeviceConfigChangedCommand extends RequestCommand {

	private static final Logger log = Log.getLogger(DeviceConfigChangedCommand.class);

	/**
	 * CmdConfigChanged: Device config changed
	 */
	public static final int INCOMMAND_ID = 0x010E;

	public static final String FMT_CONFIG_CHANGED = "D8<devId>I4<devMode>S32<devName>D4<ipAddr>";

	public byte[] devId;

	public int devMode;

	public String devName;

	public byte[] ipAddr;

	public DeviceConfigChangedCommand() {
		super(FMT_CONFIG_CHANGED);

		setValidationRequired(false);
	}

	@Override
	public Packet handle(RequestContext requestContext) {

		String id = HexCodec.toHex(devId);

		Device device = (Device) requestContext.getConnectedDevice();

		// Rejects a message that names a different device or that arrives on a connection with no
		// device attached.
		if (device == null || id == null || !device.getId().equals(id)) {

			log.warn("Unexpected input device id({}) applying on device({}) in ConfigChanged command.", id, device != null ? device.getId() : "null");

			return null;
		}

		device.sendRequest(275);

		return null;
	}
}
