/*
 * Answers request 0x31C with the transmitter AES keys that the requesting device's session can
 * reach. It fetches the same target list as 0x306, drops null entries and entries without a key,
 * replies with ID/key pairs, and then resyncs the device.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import device.Device;
import device.Target;
import java.util.Arrays;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

public class GetTxAesKeysCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x31C; 
    public static final String INCOMMAND_IDStr = "0x31C";  
    
    public String sessionId;
    public final static String FMT_GET_TX_AESKEYS = "S32<sessionId>";

    public final static String FMT_GET_TX_AESKEYS_RESP = 
        "R2<rc>A0["
            + "D8<idBytes>"
            + "D32<aesKey>"   // txAesKey
        + "]";

    public GetTxAesKeysCommand()
    {
        super(FMT_GET_TX_AESKEYS,  FMT_GET_TX_AESKEYS_RESP); 
    }
    
    @Override
    public Packet handle(RequestContext requestContext)
    {
        Device dev = (Device)requestContext.getConnectedDevice();
    	if(dev == null)
    	{
    		new Exception("CmdGetTxKeys(0x31c): dev==null").printStackTrace();
    		return null;
    	}
    	
    	Target[] targetList = null;
    	try
    	{
    		targetList = getSIF().getTargetList(dev.getId(), sessionId, 
    		    INCOMMAND_IDStr);
    	}
    	catch(ResultException ex)
    	{
    		// A lookup failure is answered with its result code; a null list gets
    		// TARGET_DOES_NOT_EXIST.
    		return respond(requestContext, ex.getResultCode());
    	}
		
		if(targetList == null)
			return new Packet(requestContext.getRawPacket(), 
			    ResultCode.TARGET_DOES_NOT_EXIST.getValue());
		
		// exclude the invalid TX entries (null or aesKey==null)
		Target[] pureAesKeys = new Target[targetList.length];
		// cnt counts the kept entries and is also the next write index, which keeps kept entries
		// in their original order.
		int cnt = 0;
		if(targetList.length > 0)
		{
			for(int i = 0; i < targetList.length; i++)
			{
				Target t = targetList[i];
				if(t != null && t.getAesKey() != null)
					pureAesKeys[cnt++] = t;
			}
			// The array is trimmed only when something was dropped. For example, [T1 with key,
			// null, T3 without key] leaves cnt=1 and a one-element array, and an empty list sends
			// a zero-length array.
			if(cnt < targetList.length)
				pureAesKeys = Arrays.copyOf(pureAesKeys, cnt);
		}
		
    	getOutputMatcher().send(new AppConnectionSender(this, getConnection()), 
    	    requestContext.getResponseCmd(),
            new Object[] { ResultCode.SUCCESS.getValue(), pureAesKeys });
    	
    	// The sync follows the reply, so it does not delay the response.
    	ManagerFacade.getDeviceFactory().syncDevice(dev, INCOMMAND_IDStr);
    	return null;
    }
}
