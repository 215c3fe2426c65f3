/*
 * Pairs a user's session with the receiver it is logged in on. It exposes the values in the byte
 * and string forms the login-users reply lists: the receiver ID bytes, the user ID decoded from
 * hex, and the session creation time as the login time.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Date;

import util.HexCodec;
import device.MrDevice;
import session.Session;

public class RxLoginUser {
	
	public RxLoginUser(Session userSession, MrDevice rxDevice) {
		this.userSession = userSession;
		this.rx = rxDevice;
	}
	
	private MrDevice rx;
	private Session userSession;
	
	public byte[] getRxIdBytes() {
		return rx.getIdBytes();
	}
	
	public String getRxName() {
		return rx.getName();
	}
	
	public byte[] getUserIdBytes() {
		String userId = userSession.getUserId();
		// The session's user ID must be a hex string, since it is decoded to bytes here.
		return HexCodec.hexToBytes(userId);
	}
	
	public String getUsername() {
		return userSession.getUsername();
	}
	
	public byte getUserRole() {
		// The user type is narrowed to a byte, keeping only its low 8 bits.
		return (byte)userSession.getUserType();
	}
	
	public byte[] getLoginTimeBytes() {
		return HexCodec.dateToBytes(new Date(userSession.getCreationTime()));
	}

}
