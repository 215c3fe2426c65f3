/*
 * Session command 0x0252 that differs from its base only by setting sessionFlag to true on
 * construction.
 */
package com.obterel.KX.manager.messages.commands;

public class SessionFlagCommand extends SessionBaseCommand {

	public static final int INCOMMAND_ID = 0x0252;

	public SessionFlagCommand() {
		super();

		sessionFlag = true;
	}

}
