/*
 * Handles EDID report 0x248 from a receiver and stores two of its four 256-byte EDID blocks on the
 * device. Bit 0x80 of the mode byte decides which pair is stored.
 */
package com.obterel.KX.manager.messages.commands;

import device.MrDevice;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;

public class RxEdidReportCommand extends RequestCommand
{
    public static final int INCOMMAND_ID = 0x248; 
    public byte edidMode;
    public byte[] edid1;
    public byte[] edid2;
    public byte[] edid3;
    public byte[] edid4;
    
    public static final String FMT_RX_EDID_REPORT = 
        "D1<edidMode>D256<edid1>D256<edid2>D256<edid3>D256<edid4>";

    public RxEdidReportCommand()
    {
        super(FMT_RX_EDID_REPORT);
        setValidationRequired(false);
    }

    @Override
    public Packet handle(RequestContext requestContext)
    {
        final Connection connection = requestContext.getConnectedDevice();
        // Reports from connections that are not MrDevice instances are ignored.
        if(connection != null && connection instanceof MrDevice)
        {
            final MrDevice rx = (MrDevice)connection;
            // The bit test also works for a negative byte: 0x81 stored as -127 still has bit 0x80
            // set and takes the else branch, storing edid1 with edid3 under mode 0x80. A clear bit
            // stores edid1 with edid2 under mode 0.
            if((edidMode & 0x80) == 0)
            {
                rx.setEdid((byte)0, edid1, edid2);
            }
            else
            {
                rx.setEdid((byte)(0x80), edid1, edid3);
            }
        }
        return null;
    }
}
