/*
 * Adapts an asynchronous properties reply to a PropertiesListener, turning the reply's properties
 * text into a ParamMap.
 */
package com.obterel.KX.manager.messages.commands;

import packet.format.AppContext;
import packet.format.ResponseHandler;
import props.ParamMap;

class ReadPropertiesCallback implements ResponseHandler {
	final PropertiesListener callback;
	final ReadPropertiesCommand owner;
	
	ReadPropertiesCallback(ReadPropertiesCommand owner, PropertiesListener callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public int onResponse(AppContext result) {
		ParamMap properties = null;
		// A null result or null properties text still reaches the listener, as null, so it is
		// called once per reply. The return value is 0 in every case.
		if (result != null) {
			String p = ((PropertiesParam)result).properties;
			if (p != null)
				properties = new ParamMap(p, false);
		}
		callback.onProperties(properties);
		return 0;
	}
}
