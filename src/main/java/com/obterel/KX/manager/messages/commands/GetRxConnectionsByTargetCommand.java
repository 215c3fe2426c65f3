/*
 * Lists receiver connections filtered by their target device. SDK callers start from all
 * connections from getSIF(). A connection is kept when its target ID matches a requested ID, or,
 * for an unbound target, when an active shared stream carries a requested transmitter ID. Other
 * callers get the connection manager's list, filtered by the device factory for their connected
 * device. Matches are sent on the connection, and an empty result is answered with
 * DEVICE_NOT_FOUND.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.DeviceFactory;
import device.ConnectionStatus;
import device.Device;
import device.Target;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import session.RxConnection;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

public class GetRxConnectionsByTargetCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x31A;
	public final static String FMT_GET_RX_CONNECTIONS = 
			"A0<devIds>[D8]S32<sessionId>";
	public final static String FMT_GET_RX_CONNECTIONS_RESP =
		"R2<rc>A0[D12<idBytes>D8<rxIdBytes>D8<targetIdBytes>D1<streams>D1<mode>D8<startTimeBytes>S32<rxName>S32<targetName>S32<username>]";
	
	public GetRxConnectionsByTargetCommand() {
		super(FMT_GET_RX_CONNECTIONS, FMT_GET_RX_CONNECTIONS_RESP);
	}
	
	public byte[][] devIds;
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		RxConnection[] results = null;
		
		boolean fromSdk = request.getConnection().isFromSdk();
		if(fromSdk){
			List<String> devIdSet = new ArrayList<String>();
			// collectIds fills devIdSet with the requested IDs as strings; its return value
			// decides whether filtering happens.
			int dispatch = DeviceFactory.collectIds(devIds, devIdSet);
			RxConnection[] _results = getSIF().getRxConnections(sessionId);
			// Unless collectIds returned one of the two MAX_VALUE markers, only the requested
			// targets are kept.
			if (dispatch != Integer.MAX_VALUE && dispatch != Integer.MAX_VALUE - 1) {
				int j = 0;
				// tmp is sized for the case where every connection matches, and j counts the
				// filled slots. Each connection is added at most once, since both match paths set
				// found and end the scan.
				RxConnection[] tmp = new RxConnection[_results.length];
				for (RxConnection result : _results) {
					//首先比较TargetId是否相等
					//不相等则检查Target的TxId是否相等
					Target target = result.getTarget();
					// Connections without a target are skipped and never returned on this path.
					if (target == null) continue; 
					String targetId = target.getId();
					// Only streams present in both the connection and its target are tested. For
					// example, 0x03 & 0x01 leaves 0x01, so only index 0 of the transmitter IDs is
					// considered.
					byte streams = (byte) (result.getStreams() & target.getStreams());
					boolean found = false;
					for (String id : devIdSet) {
						if (targetId.equals(id)) {
							tmp[j++] = result;
							found = true;
							break;
						}
						// A bound target can match only by its own ID, so the transmitter-ID check
						// is skipped for it.
						if (target.isBound()) { continue; }
						//Bind ID
						String[] ids = target.getTxIds();
						if (ids == null) { continue; }
						int btmp;
						ConnectionStatus connStatus = target.getConnStatus();
						for (int i = 0; i < ids.length; ++i) {
							// Bit i of the shared stream mask selects index i of getTxIds(). A
							// match also needs that stream to be active in the target's connection
							// status.
							btmp = 1 << i;
							if ((btmp & streams) != 0 && ids[i] != null && id.equals(ids[i])) {
								if (ConnectionStatus.isActive(connStatus.getStream(i))) {
									tmp[j++] = result;
									found = true;
									break;
								}
							}
						}
						if (found) break;
					}
				}
				// Trims tmp to the j matches; when everything matched, tmp is used as is.
				if (j < _results.length)
					results = Arrays.copyOf(tmp, j);
				else
					results = tmp;
			} else
				results = _results;
		}else{
			// Non-SDK path: devIds is not consulted here. The factory filters the manager's
			// connections for the connected device, tagged with this command's ID string.
			RxConnection[] _results = ManagerFacade.getConnectionManager().getConnections(sessionId);
			Device dev = (Device)request.getConnectedDevice();
			results = ManagerFacade.getDeviceFactory().filterConnections(dev, _results, "0x31A");
		}
		// A null or empty result is answered right away with DEVICE_NOT_FOUND rather than an empty
		// list.
		if (results == null || results.length == 0)
			return new Packet(request.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
			
		getOutputMatcher().send(
				new AppConnectionSender(this, getConnection()), 
				request.getResponseCmd(), 
				new Object[] { ResultCode.SUCCESS.getValue(), results });
		return null;
	}

}
