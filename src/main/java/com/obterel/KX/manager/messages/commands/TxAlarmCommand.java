/*
 * Handles command 0x41C, whose payload after an X4 field is 24 bytes of TX alarm data. When the
 * connected device is a Device, those bytes go to the device factory's updateTxAlarm for it. No
 * response is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import device.Device;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

public class TxAlarmCommand extends RequestCommand {
    public final static int INCOMMAND_ID = 0x41C;
    public final static int ALARM41C_Index = 8;

    public byte[] txAlarm;

    public final static String FMT_TX_ALARM
            = "X4D24<txAlarm>";

    public TxAlarmCommand() {
        super(FMT_TX_ALARM);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext context) {
        Connection c = context.getConnectedDevice();
        if (c != null && c instanceof Device) {
            ManagerFacade.getDeviceFactory().updateTxAlarm((Device) c, txAlarm);
        }
        return null;
    }

}
