/*
 * Builds a connect-view request (command 0x0258), sends it and waits for the response. connectView
 * folds the video server type into the stream mask and uses Position.EMPTY for missing view
 * positions. It packs the display grid size into two bytes with a scale flag and lays the values
 * out in FMT_CONNECT_VIEW order. A packet that fails to build yields FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import device.Entity;
import display.DisplayConfig;
import geometry.Position;
import net.Packet;
import net.Peer;
import packet.CommandBase;
import packet.format.MessageFactory;
import packet.format.PacketFormat;

public class ConnectViewCommand extends CommandBase {

	private static final String FMT_CONNECT_VIEW = "D1<videoServerType>D1<screenNo>D1<mrMode>D1<mrWorkspaceID>X8D1<connStreams>D1<connMode>O1<target>[D8<idBytes>S32<name>D1<activePerm>D1<altStreams>I2<typeNStatus>A5<txMap>[D8<idBytes>D4<ipAddrBytes>]S64<altDesc>]S32<sessionId>S32<username>I4<fullWidth>I4<fullHeight>I4<v1Left>X2I2<v1Rotation>I4<v1Top>I4<v2Left>I4<v2Top>X2I2<v2Rotation>";

	PacketFormat serializer = MessageFactory.create(FMT_CONNECT_VIEW);


	public ConnectViewCommand(Peer peer) {
		super(peer);
	}


	public ResultCode connectView(int videoServerType, String sessionId, Entity target, byte connStreams, byte mode, String username, DisplayConfig dpyCfg, Position vPos1, Position vPos2) {

		// Server type 1 sets bit 0x80 of connStreams, so streams 0x03 are sent as 0x83; the type
		// is also sent in its own leading field.
		if (videoServerType == 1) {
			connStreams |= 0x80;
		}

		Position vp1 = vPos1;

		if (vp1 == null) {

			vp1 = Position.EMPTY;

		}

		Position vp2 = vPos2;

		if (vp2 == null) {

			vp2 = Position.EMPTY;

		}

		// Each dimension is cut to its low byte before the scale bit is ORed in below, so 4
		// columns with scaleMode 1 are sent as 0x84. dpyCfg is dereferenced without a null check,
		// so it must be non-null.
		byte columns = (byte) (0xFF & dpyCfg.dimensionX);

		byte rows = (byte) (0xFF & dpyCfg.dimensionY);

		// the high bit marks the scaled axis
		switch (dpyCfg.scaleMode) {
		case 1:
			columns |= 0x80;
			break;
		case 2:
			rows |= 0x80;
			break;
		default:

		}

		// One argument a field of FMT_CONNECT_VIEW: the layout goes into screenNo and mrMode, the
		// view positions into v1/v2 Left and Top; workspace, full size and rotations are 0.
		Packet packet = serializer.buildPacket(0x0258, new Object[] {

				(byte) videoServerType, columns, rows, (byte) 0, connStreams, mode, target, sessionId, username,

				0, 0, vp1.x, (short) 0, vp1.y, vp2.x, vp2.y, (short) 0 });

		if (packet != null) {

			return sendWithResponse(packet);

		}

		return ResultCode.FAIL;

	}

}
