/*
 * Device-info command built on the version-exchange base, with one layout parsed into VersionInfo
 * for both directions and validation turned off. Its handler returns null, so an incoming request
 * gets no reply packet from it.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import model.VersionInfo;
import net.Packet;
import net.Peer;
import net.RequestContext;

public class DeviceInfoCommand extends ExchangeVersionCommand {
	public static final int INCOMMAND_ID = 0x122;
	private static final Logger log = Log.getLogger(ExchangeVersionCommand.class);
	
	/**
	 * Used as both the inbound and the outbound format. It matches FMT_VERSION_RESP in the base
	 * class minus that string's leading R2<rc> field.
	 */
	public static final String FMT_VERSION = 
			"I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I2<port>D1<mode>D1<status>D8<peerId>D4<peerIpAddr>I2<peerPort>D8<primaryId>D4<primaryIpAddr>S32<groupId>";
	public DeviceInfoCommand() {
		this(null);
	}
	
	public DeviceInfoCommand(Peer peer) {
		super(FMT_VERSION, VersionInfo.class, FMT_VERSION, peer);
		
		setValidationRequired(false);
	}

	@Override
	public Packet handle(RequestContext request) {
		return null;
	}
}
