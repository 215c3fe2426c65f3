/*
 * Handles digital-input status message 0x20E. After 4 reserved bytes the message carries an array
 * of 4-byte values, which are passed with the sending device to getSIF().updateDiStatus. Messages
 * from a connection that is not a Device are ignored, and no reply is returned.
 */
package com.obterel.KX.manager.messages.commands;

import device.Device;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

/**
 * Receives the DI (digital input) status of a device.
 */
public class DeviceDiStatusCommand extends RequestCommand {
    public static final int INCOMMAND_ID = 0x20E;

    public static final String FMT_DEVICE_DISTATUS = "X4A0<DIStatus>[I4]";

    public int [] DIStatus;

    public DeviceDiStatusCommand() {
        super(FMT_DEVICE_DISTATUS);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext) {

        Connection connection = requestContext.getConnectedDevice();

        if(connection !=null  && connection instanceof Device) {

            Device device = (Device) connection;

            getSIF().updateDiStatus(device, DIStatus);
        }
        return null;
    }
}
