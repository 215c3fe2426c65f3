/*
 * Reads all properties of a peer by sending command 514 with the query G_all. The blocking getters
 * go through request, which waits for the reply and returns the parsed PropertiesParam or null.
 * requestPropertiesAsync sends the same request and hands the reply to a ReadPropertiesCallback,
 * which notifies the listener.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import net.Peer;
import packet.format.ResponseCommand;
import props.ParamMap;

public class ReadPropertiesCommand extends ResponseCommand {
	/**
	 * Both the TX and RX IDs hold 514, so the isRx choice in the methods below sends the same
	 * command ID.
	 */
	public final static int CMD_READ_PROPERTIES_TX = 514;
	public final static int CMD_READ_PROPERTIES_RX = 514;
	
	private final static String FMT_READ_REQ = "S0";
	private final static String FMT_READ_RESP = "R2<rc>S0<properties>";
	
	public ReadPropertiesCommand(Peer peer) {
		super(FMT_READ_RESP, PropertiesParam.class, FMT_READ_REQ);
		setPeer(peer);
	}

	/**
	 * 读取所有属性
	 * @return
	 */
	public ParamMap getProperties() {
		// Returns null when no reply is parsed; otherwise the properties text is wrapped in a
		// ParamMap.
		PropertiesParam ret = request(CMD_READ_PROPERTIES_TX, "G_all");
		if (ret == null)
			return null;
		return new ParamMap(ret.properties, false);
	}
	public ParamMap getPropertiesMode(boolean isRx) {
		PropertiesParam ret = request(isRx ? CMD_READ_PROPERTIES_RX : CMD_READ_PROPERTIES_TX, "G_all");
		if (ret == null)
			return null;
		return new ParamMap(ret.properties, false);
	}
	
	/**
	 * The one blocking send path: the query string is the only request argument, and the reply is
	 * cast to PropertiesParam.
	 */
	private PropertiesParam request(int cmdId, String propString) {
		return (PropertiesParam)sendAndWait(createRequest(cmdId,
				new Object[] { propString }));
	}
	
	/**
	 * The listener is called through ReadPropertiesCallback when the reply is handled; send
	 * failures are thrown as IOException.
	 */
	public void requestPropertiesAsync(boolean isRx, final PropertiesListener callback) throws IOException {
		int cmdId = (isRx) ? CMD_READ_PROPERTIES_RX : CMD_READ_PROPERTIES_TX;
		sendAsync(createRequest(cmdId,
				new Object[] { "G_all" }), new ReadPropertiesCallback(this, callback));
	}

	/**
	 * 读取所有属性
	 * @return
	 */
	public String getPropertiesText(String properties) {
		// Returns the raw properties text instead of a ParamMap, again from a G_all query.
		PropertiesParam ret = request(CMD_READ_PROPERTIES_TX, "G_all");
		if (ret == null)
			return null;
		return ret.properties;
	}

}
