/*
 * Handles network-link status message 0x14C. After 4 reserved bytes the message carries an array
 * of 2-byte link values, which are handed with the sending device to getSIF().updateNetlinks.
 * Messages whose connection is not a Device are dropped, and no reply packet is sent.
 */
package com.obterel.KX.manager.messages.commands;

import device.Device;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

/**
 * Receives the network link status of a device.
 */
public class DeviceNetlinkCommand extends RequestCommand {

    public static final int INCOMMAND_ID = 0x14C;

    public static final String FMT_DEVICE_NETLINK = "X4A4<netlinks>[I2]";
    
    public short [] netlinks;

    public DeviceNetlinkCommand() {
        super(FMT_DEVICE_NETLINK);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext) {

        Connection connection = requestContext.getConnectedDevice();

        if(connection !=null  && connection instanceof Device) {

            Device device = (Device) connection;

            getSIF().updateNetlinks(device,netlinks);
        }

        return null;
    }
}
