/*
 * Receives properties read asynchronously; the map is null when no properties came back.
 */
package com.obterel.KX.manager.messages.commands;

import props.ParamMap;

public interface PropertiesListener {
	void onProperties(ParamMap properties);
}
