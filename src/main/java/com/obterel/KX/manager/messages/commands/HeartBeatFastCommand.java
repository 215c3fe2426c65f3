/*
 * Handles fast heartbeat 0x228 by marking the connected device powered on and, when a positive
 * heart rate is given, capping the connection's maximum idle time. It sends no reply.
 */
package com.obterel.KX.manager.messages.commands;

import net.Connection;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import packet.format.RequestCommand;

public class HeartBeatFastCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x228;
    
    public int reserved;
    
    public short heartRate;
    
    public short rc;
    
    public static final String FMT_HEARTBEAT_FAST = "I4<reserved>I2<heartRate>";
    public static final String FMT_HEARTBEAT_FAST_RESP = "I4<reserved>R2<rc>";
    public HeartBeatFastCommand()
    {
        super(FMT_HEARTBEAT_FAST);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext)
    {
        final Connection device = requestContext.getConnectedDevice();
        // A request with no connected device is ignored.
        if(device == null)
            return null;
        
        device.setPowerOn(true);
        if(heartRate > 0)
        {
        	// cap the idle time of the connection at 1000
        	SdkConnection connection = requestContext.getConnection();
        	int maxIdleTime = connection.getMaxIdleTime();
        	// Only larger values are lowered: 5000 becomes 1000, 800 stays 800, and a heartRate of
        	// zero or below leaves the limit untouched.
        	if(maxIdleTime > 1000)
        	{
        		connection.setMaxIdleTime(1000);
        	}
        }
        return null;
    }
}
