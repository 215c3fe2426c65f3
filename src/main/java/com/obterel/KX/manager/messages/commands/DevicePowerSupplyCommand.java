/*
 * Handles power-supply status message 0x22C from a connected device. It prints the device IP and
 * the decoded status values to standard error, then hands them to getSIF().updatePowerSupply.
 * Connections that are not a Device are ignored, and no reply is sent.
 */
package com.obterel.KX.manager.messages.commands;

import device.Device;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.HexCodec;

public class DevicePowerSupplyCommand extends RequestCommand {

    public static final int INCOMMAND_ID = 0x22C;

    public static final String FMT_DEVICE_POWER_SUPPLY = "X4A4<powerSupply>[I2]";

    // reserved + 2 bytes status for each power supply.
    public short [] powerSupply;

    public DevicePowerSupplyCommand() {
        super(FMT_DEVICE_POWER_SUPPLY);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext) {

        Connection connection = requestContext.getConnectedDevice();

        if(connection !=null  && connection instanceof Device) {

            Device device = (Device) connection;
            // Any exception while printing, such as one from a null array, is swallowed so the
            // status update below still runs.
            try {
                System.err.println("     0x22C. power Status(ip:" + device.getIpStr() + "). length: " + powerSupply.length  + " value:" +  HexCodec.toHex(powerSupply));
            }
            catch (Exception e) {
            }
            getSIF().updatePowerSupply( device,powerSupply);
        }
        return null;
    }
}
