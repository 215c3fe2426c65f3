/*
 * Answers target-list request 0x306. It fetches the list of targets visible to the requesting
 * device's session and overlays connect descriptions from the receiver's access table where the
 * IDs match. It sends the reply itself, then refreshes and resyncs the receiver if it is powered
 * on. The handler returns null on every path that sends its own reply, and returns an explicit
 * packet only for lookup failures.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import device.Target;
import device.TargetAccess;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import packet.format.RequestCommand;

public class GetTargetListCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x306; 
    
    /**
     * Filled from the S32 request field and used both for the lookup and to tag a receiver that is
     * not logged in.
     */
    public String sessionId;
    
    public static final String FMT_GET_AVAIL_TARGETS = "S32<sessionId>";
    /**
     * Each reply record is one target: ID, name, permission and stream bytes, type and status, a
     * nested txMap array of ID/IP pairs, and a 64-character description.
     */
    public static final String FMT_GET_AVAIL_TARGETS_RESP = 
        "R2<rc>A0["
            + "D8<idBytes>"
            + "S32<name>"
            + "D1<activePerm>"
            + "D1<altStreams>"
            + "I2<typeNStatus>"
            + "A5<txMap>"
            + "[D8<idBytes>"
            + "D4<ipAddrBytes>"
            + "]"
            + "S64<altDesc>"
        + "]";

    public GetTargetListCommand()
    {
        super(FMT_GET_AVAIL_TARGETS,  FMT_GET_AVAIL_TARGETS_RESP); 
    }
    
    @Override
    public Packet handle(RequestContext requestContext)
    {
        Device dev = (Device)requestContext.getConnectedDevice();
    	if(dev == null)
    	{
    		new Exception("CmdGetTargetList(0x306): dev==null").printStackTrace();
    		return null;
    	}
    	
    	SdkConnection connection = requestContext.getConnection(); 
    	connection.isFromSdk();
    	
    	Target[] targetList = null;
    	try
    	{
    		if(dev instanceof BiTReceiverHolder)
    		{
    			targetList = getSIF().getTargetList(dev.getId(), sessionId, 
    			    "0x306");
    		}
    		else
				targetList = getSIF().getTargetList(dev.getId(), sessionId, 
				    "0x306");
    	}
    	catch(ResultException ex)
    	{
    		// A lookup failure is answered with the exception's result code instead of a list.
    		return respond(requestContext, ex.getResultCode());
    	}
		
		// A null list is different from an empty one: null gets TARGET_DOES_NOT_EXIST, while an
		// empty array still yields a SUCCESS reply with no records.
		if(targetList == null)
			return new Packet(requestContext.getRawPacket(), 
			    ResultCode.TARGET_DOES_NOT_EXIST.getValue());
		
		// The receiver is the device itself or the BiTReceiver held by it, and stays null for
		// other device types, which skips the overlay and the resync.
		MrDevice             rx      = null;
    	if(dev instanceof MrDevice)
    		rx = (MrDevice)dev;
    	else if(dev instanceof BiTReceiverHolder)
    	{
    		final BiTReceiverHolder holder = (BiTReceiverHolder)dev;
    		rx = holder.getBiTReceiver();
    	}
    	
        if(rx != null)
        {
            if(! rx.isLogined())
                rx.setSessionId(sessionId);
            
			// copy the connect descriptions where the IDs of targetList and tarAccess line up.
            TargetAccess[] tarAccess = rx.getTargetAccessArray();
            // The overlay runs only when both arrays have the same length, and it pairs entries by
            // index. For example, with targets [A,B] and access entries [A,C], A gets A's
            // description, while B is logged as a mismatch and keeps its own altDesc.
            if(targetList.length != tarAccess.length)
            {
                System.err.println("    CmdGetTargetList"+
                "!!!! targetList.length="+targetList.length+
                " tarAccess.length="+tarAccess.length);
            }
            else
            {
                for(int i = 0; i < targetList.length; i++)
                {
                    if(! targetList[i].getId().equals(tarAccess[i].getId()))
                    {
                        try{System.err.println("   CmdGetTargetList"+"!!! match with 0x340 "+
                           String.format("%2s", i)+"  Target, ID:"+targetList[i].getId()+" altDesc:"+
                           targetList[i].getAltDesc()+"  \t\t\tAccessArray, ID:"+tarAccess[i].getId()+
                           " connectDescription:"+tarAccess[i].getConnectDescription());}catch(Exception ex){}
                    }
                    else
                    {
                        String connectDescription = tarAccess[i].getConnectDescription();
                        if(connectDescription == null || 
                           connectDescription.length() == 0)
                        {
                            // An empty or null description becomes a single space, so a matched
                            // target's altDesc is always replaced.
                            connectDescription = " ";
                        }

                        targetList[i].setAltDesc(connectDescription);
                    }
                }
            }
        }
        
    	// The reply goes out before the refresh and sync below, so the requester is not kept
    	// waiting on them.
    	getOutputMatcher().send(new AppConnectionSender(this, getConnection()), 
    	    requestContext.getResponseCmd(),
            new Object[] { ResultCode.SUCCESS.getValue(), targetList });
    	
    	if(rx != null && rx.isPowerOn())
    	{
    		rx.refresh();
    		ManagerFacade.getDeviceFactory().syncReceiver(rx, "", "0x306");
    	}
    	return null;
    }
}
