package com.obterel.KX.manager.messages.commands;

import packet.format.AppContext;

/**
 * A device's reply to a property read: a result code and the properties as text.
 */
public class PropertiesParam implements AppContext {
	public short rc;
	public String properties;
}
