/*
 * Answers request 0x316 with the camera (VMCN) list available to the requesting device's session.
 * It follows the same path as the target-list handler: fetch through getSIF(), map failures to
 * result codes, tag a receiver that is not logged in with the session, and send the reply itself.
 * Unlike that handler, it runs no overlay, refresh or sync.
 */
package com.obterel.KX.manager.messages.commands;

import app.camera.CameraDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import packet.format.RequestCommand;

public class GetVmcnListCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x316; 
    
    public String sessionId; 

    public final static String FMT_GET_AVAIL_VMCNS = "S32<sessionId>";
    /**
     * Each reply record describes one camera: connection type, IDs, name, network endpoint,
     * credentials, video size and an associated TX ID, with X fields placed between them.
     */
    public final static String FMT_GET_AVAIL_VMCNS_RESP = 
        "R2<rc>A0["
            + "D1<byteConType>"
            + "X3D8<idBytes>"
            + "S32<txName>"
            + "D1<activePerm>"
            + "D1<altStreams>"
            + "I2<typeNStatus>"
            + "D4<ipAddrBytes>"
            + "X12I2<port>"
            + "S32<authUser>"
            + "S32<authPsw>"
            + "I2<videoWidth>"
            + "I2<videoHeight>"
            + "D8<assTxidBytes>"
            + "X106S64<altDesc>"
            + "X32"
        + "]";

    public GetVmcnListCommand()
    {
        super(FMT_GET_AVAIL_VMCNS,  FMT_GET_AVAIL_VMCNS_RESP); 
    }
    
    @Override
    public Packet handle(RequestContext requestContext)
    {
        Device dev = (Device)requestContext.getConnectedDevice();
    	if(dev == null)
    	{
    		new Exception("CmdGetVMCNList(0x316): dev==null").printStackTrace();
    		return null;
    	}
    	
    	SdkConnection connection = requestContext.getConnection(); 
    	connection.isFromSdk();
    	CameraDevice[] cameraList = null;
    	
    	try
    	{
    		if(dev instanceof BiTReceiverHolder)
    		{
    			cameraList = getSIF().getVmcnList(dev.getId(), sessionId, 
    			    "0x316");
    		}
    		else
    			cameraList = getSIF().getVmcnList(dev.getId(), sessionId, 
    			    "0x316");
    	}
    	catch(ResultException ex)
    	{
    		// A lookup failure is answered with its result code; a null list gets VMCN_NOT_EXIST,
    		// while an empty array still yields a SUCCESS reply.
    		return respond(requestContext, ex.getResultCode());
    	}
		
		if(cameraList == null)
			return new Packet(requestContext.getRawPacket(), 
			    ResultCode.VMCN_NOT_EXIST.getValue());
		
		// The receiver is the device itself or the BiTReceiver it holds, and it is left null for
		// any other device type.
		MrDevice rx = null;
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
                rx.setSessionId(sessionId);  // lock it
        }
        
    	getOutputMatcher().send(new AppConnectionSender(this, getConnection()), 
    	    requestContext.getResponseCmd(), new Object[] { ResultCode.SUCCESS.getValue(), 
    	    cameraList });
    	return null;
    }
}
