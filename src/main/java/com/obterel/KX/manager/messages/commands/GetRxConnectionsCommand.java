/*
 * Lists the session's receiver connections from getSIF() and sends them on the connection. Only
 * connections whose receiver ID is among the requested device IDs are kept, unless collectIds
 * returns one of the two Integer.MAX_VALUE markers.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import session.RxConnection;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import device.DeviceFactory;

public class GetRxConnectionsCommand extends RequestCommand {
	public final static int INCOMMAND_ID = 0x318;
	public final static String FMT_GET_RX_CONNECTIONS = 
			"A0<devIds>[D8]S32<sessionId>";
	public final static String FMT_GET_RX_CONNECTIONS_RESP =
		"R2<rc>A0[D12<idBytes>D8<rxIdBytes>D8<targetIdBytes>D1<streams>D1<mode>D8<startTimeBytes>S32<rxName>S32<targetName>S32<username>]";
	
	public GetRxConnectionsCommand() {
		super(FMT_GET_RX_CONNECTIONS, FMT_GET_RX_CONNECTIONS_RESP);
	}
	
	public byte[][] devIds;
	public String sessionId;

	@Override
	public Packet handle(RequestContext request) {
		DeviceFactory factory = ManagerFacade.getDeviceFactory();
		//Need to filter the result.
		List<String> devIdSet = new ArrayList<String>();
		// collectIds fills devIdSet with the requested IDs as strings. A return of
		// Integer.MAX_VALUE or Integer.MAX_VALUE - 1 leaves the full list unfiltered.
		int dispatch = DeviceFactory.collectIds(devIds, devIdSet);
		RxConnection[] results = getSIF().getRxConnections(sessionId);
		if (dispatch != Integer.MAX_VALUE && dispatch != Integer.MAX_VALUE - 1) {
			int j = 0;
			// tmp keeps the matches in their original order, with j counting them. The inner break
			// adds each connection at most once.
			RxConnection[] tmp = new RxConnection[results.length];
			for (RxConnection result : results) {
				String rxId = result.getRxId();
				for (String id : devIdSet) {
					if (rxId.equals(id)) {
						tmp[j++] = result;
						break;
					}
				}
			}
			// When every connection matched, results keeps the original array rather than a copy.
			if (j < results.length)
				results = Arrays.copyOf(tmp, j);
		}
		// A null or empty list, including the case where no requested ID matched, is answered with
		// DEVICE_NOT_FOUND.
		if (results == null || results.length == 0)
			return new Packet(request.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
			
		getOutputMatcher().send(
				new AppConnectionSender(this, getConnection()), 
				request.getResponseCmd(), 
				new Object[] { ResultCode.SUCCESS.getValue(), results });
		return null;
	}

}
