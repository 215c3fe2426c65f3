/*
 * Pushes a list of receivers, looked up by name from the device factory, to a peer's app
 * connection. The list is sent unprompted as command 372 with result code 0.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import device.DeviceFactory;
import device.MrDevice;
import net.Peer;
import packet.format.ResponseCommand;
import error.ServiceException;

public class SendRxListCommand extends ResponseCommand
{
    private final static String FMT_RX_LIST_RESP = 
        "R2<rc>A0["
            + "D8<idBytes>"
            + "S32<name>"
            + "X1D1<enabledStreams>"
            + "X2D4<ipAddrBytes>"
            + "S64<altDesc>"
        + "]";
    
    public SendRxListCommand(Peer peer)
    {
        // The format is passed as the reply format, and the peer is set afterwards instead of
        // through the constructor.
        super(null, null, FMT_RX_LIST_RESP);
        setPeer(peer);
    }
    
    public ResultCode sendRxList(String name)
    {
        DeviceFactory registry = ManagerFacade.getDeviceFactory();
        MrDevice[] rxs = null;
        try
        {
            // The two boolean flags are passed through to listRxDevices unchanged.
            rxs = registry.listRxDevices(name, true, false);
        }
        catch(ServiceException e)
        {
            e.printStackTrace();
        }
        
        // A failed lookup, which is printed above, or a null result still sends a reply, with an
        // empty array and code 0.
        if(rxs == null)
            rxs = new MrDevice[0];
        
        getOutputMatcher().send(new AppConnectionSender(this, getPeer().getAppConnection()), 
            372, new Object[] { 
                0, rxs });
        return ResultCode.SUCCESS;
    }
}
