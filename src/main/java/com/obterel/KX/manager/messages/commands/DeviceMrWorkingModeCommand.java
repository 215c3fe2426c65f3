/*
 * Handles command 0x033A, in which an MR device reports its working mode, main monitor, monitor
 * count, main target, current workspace and workspace list. The request fields are filled from the
 * packet using FMT_DEVICE_MR_WORKING_MODE before handle runs. When the connection is an MrDevice,
 * handle logs the values, copies them onto the device and then dispatches event 328 with it. The
 * reply is SUCCESS in every case, even when the connection is not an MrDevice and nothing is
 * stored.
 */
package com.obterel.KX.manager.messages.commands;

import util.HexCodec;
import device.MrDevice;
import device.Workspace;
import net.Connection;
import net.Packet;
import net.RequestContext;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import packet.format.RequestCommand;

public class DeviceMrWorkingModeCommand extends RequestCommand {
	// -------------------------------------------------------------------
	// Public Constants
	public static final int INCOMMAND_ID = 0x033A;

	public static final String FMT_DEVICE_MR_WORKING_MODE = "S32<sessionId>"
			+ "D1<workingMode>D1<mainMonitorID>D1<totalMonitorNum>D8<mainTargetID>X6D1<curWorkSpace>"
			+ "A0<workspace>[D1<workspaceId>X7S64<workspaceName>D1<favoriteFlag>X15]";

	// -------------------------------------------------------------------
	// Public Fields
	public String sessionId;
	public byte workingMode;
	public byte mainMonitorID;
	public byte totalMonitorNum;
	public byte[] mainTargetID;
	public byte curWorkSpace;
	public Workspace[] workspace;

	public DeviceMrWorkingModeCommand() {
		super(FMT_DEVICE_MR_WORKING_MODE);
		this.setValidationRequired(false);
	}

	// -------------------------------------------------------------------
	@Override
	public Packet handle(RequestContext context) {
		Connection conn = context.getConnectedDevice();
		if (conn != null && conn instanceof MrDevice) {
			MrDevice dev = (MrDevice) conn;
			// Any exception while building the log lines is swallowed, so a missing model or
			// target id cannot stop the state update below.
			try {
				System.err.println(" 0x33A Device IP:" + dev.getIpStr() + " model:" + dev.getDeviceModel().getModelName() + " mode:" + workingMode
						+ " mainMonitorIndex:" + mainMonitorID + " totalMonitorNumber:" + totalMonitorNum + " mainTargetID:" + HexCodec.toHex(mainTargetID)
						+ " curWorkSpace:" + curWorkSpace);
				if (workspace != null) {
					System.err.println("                  workspace number:" + workspace.length);
					for (int i = 0; i < workspace.length; i++) {
						String name = workspace[i].getWorkspaceName();
						System.err.println("             id:" + workspace[i].getWorkspaceId() + " name:" + name);
					}
				}
			} catch (Exception e) {
			}

			dev.setmrWorkingMode(workingMode);
			// A main monitor index at or beyond the monitor count falls back to 0. With 2
			// monitors, id 3 becomes 0 and id 1 stays 1. The comparison is on signed bytes, so a
			// negative id is kept as it is.
			int mainMonitor = mainMonitorID < totalMonitorNum ? mainMonitorID : 0;
			dev.setmrMainMonitorIndex(mainMonitor);
			dev.setmrTotalMonitorNum(totalMonitorNum);

			String mainTarID = "";
			if (mainTargetID != null) {
				mainTarID = HexCodec.toHex(mainTargetID);
				// An all-zero or all-ones target id means no main target and is stored as an empty
				// string, as is a missing id.
				if (mainTarID.equals("0000000000000000") || mainTarID.equals("FFFFFFFFFFFFFFFF")) {
					mainTarID = "";
				}
			}
			dev.setmrMainTargetID(mainTarID);

			dev.setmrCurWorkSpace(curWorkSpace);
			dev.setmrWorkSpaceList(workspace);

			// The event is dispatched only after every setter has run, so listeners see the
			// complete new state.
			ManagerFacade.getEventDispatcher().dispatch(328, dev);
		}

		return new Packet(context.getRawPacket(), ResultCode.SUCCESS.getValue());
	}
}
