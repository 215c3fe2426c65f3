/*
 * Handles command 0x26E, which names a device by a 4-byte address and carries a 1-byte operation
 * code. The address is turned into dotted text and looked up, first as a device and then as a
 * receiver holder's receiver. If that device is powered on, an OperationSendTask carrying this
 * command is submitted to the manager.
 */
package com.obterel.KX.manager.messages.commands;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.obterel.KX.manager.main.ManagerFacade;
import device.BiTReceiverHolder;
import device.Device;
import device.MrDevice;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.HexCodec;

public class IpAddressOperationCommand extends RequestCommand {
    public final static int INCOMMAND_ID = 0x26E;

    public byte[] ipAddr;
    public int operation;

    public final static String FMT_IP_ADDRESS_OPERATION
            = "X4D4<ipAddr>D1<operation>";

    public IpAddressOperationCommand() {
        super(FMT_IP_ADDRESS_OPERATION);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext context) {
        Connection c = context.getConnectedDevice();
        if (c != null && c instanceof Device) {
            System.err.println("     0x26E. Ipaddress:" + HexCodec.toHex(ipAddr) + " operation:"+operation);

            MrDevice dev = null;
            String ipText = "";
            try {
                ipText = InetAddress.getByAddress(ipAddr).getHostAddress();
            } catch (UnknownHostException e) {
                return null;
            }
            dev = ManagerFacade.getDeviceFactory().findDevice(ipText);
            BiTReceiverHolder holder = ManagerFacade.getDeviceFactory().findBiTReceiver(ipText);
            MrDevice receiver = null;
            // A direct device match wins; the holder's receiver is used only when no device is
            // registered under that address.
            if (dev == null && holder != null){
            	dev = holder.getBiTReceiver();
            }
            // A device that is not powered on, or no device at all, means the operation is dropped
            // without any reply.
            if (dev != null && dev.isPowerOn())
            	receiver = dev;
            
            if (receiver != null)
            	ManagerFacade.submit(new OperationSendTask(this, receiver));
        }
        return null;
    }

}
