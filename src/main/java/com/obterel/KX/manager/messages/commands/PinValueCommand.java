/*
 * Reads PIN value properties from a peer by sending a request and waiting for the reply. The
 * reply's properties text is returned as a ParamMap, or null when sendAndWait yields nothing.
 */
package com.obterel.KX.manager.messages.commands;

import net.Peer;
import packet.format.ResponseCommand;
import props.ParamMap;

public class PinValueCommand extends ResponseCommand {
	private static final String FMT_PIN_VALUES = 
			"X4A0<pinValue>[I4]";
	private static final String FMT_ACK = "X4";
	
	public PinValueCommand(Peer peer) {
		super(FMT_PIN_VALUES, PinValueParam.class, FMT_ACK);
		setPeer(peer);
	}


	/**
	 * 读取所有PIN值属性
	 */
	public ParamMap getPinProperties() {
		// Command 524 is sent with no arguments, and the reply is cast to PropertiesParam.
		PropertiesParam ret = (PropertiesParam)sendAndWait(createRequest(524,
				new Object[] {}));
		if (ret == null)
			return null;
		return new ParamMap(ret.properties, false);
	}
}
