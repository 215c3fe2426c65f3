package com.obterel.KX.manager.messages.commands;

/**
 * A device's pin values, readable as properties "pin0=..", "pin1=.." in pin order.
 */
public class PinValueParam extends PropertiesParam {
	public int[] pinValue;

	public void setPinValue(int[] pinValue) {
		this.pinValue = pinValue;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pinValue.length; i++) {
			sb.append("pin").append(i).append('=').append(pinValue[i]).append('\n');
		}
		properties = sb.toString();
	}
}
