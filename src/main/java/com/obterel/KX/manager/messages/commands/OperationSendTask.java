/*
 * Runnable that sends device operation 9 to one device's peer. The payload is the
 * IpAddressOperationCommand's operation value cast to a short, an empty payload and the device's
 * session ID.
 */
package com.obterel.KX.manager.messages.commands;

import device.Device;

class OperationSendTask implements Runnable
{
	final Device device;
	final IpAddressOperationCommand command;
	
	OperationSendTask(IpAddressOperationCommand command, Device device)
	{
		this.command = command;
		this.device  = device;
	}

	@Override public void run()
	{
		// A new command object is created for each run, bound to the device's current peer.
		DeviceOperationCommand operationCommand = new DeviceOperationCommand(device.getPeer());
		operationCommand.sendOperation(9, 
				(short) command.operation, new byte[0], 
				device.getSessionId());
	}
}
