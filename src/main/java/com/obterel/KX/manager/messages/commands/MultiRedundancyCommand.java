/*
 * Carries command 0x160, a 2-byte event type plus a settings string, in both directions. As a
 * received request, handle applies the settings through ManagerFacade. If the connection has a
 * KeServerDevice, handle then sends a SUCCESS response itself and returns null. The Peer-based
 * instance sends settings out: sendSetting sends once without waiting, sendSettingChecked can wait
 * for the response, and requestSetting always waits.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import core.KeServerDevice;
import core.ThreadInfo;
import net.Packet;
import net.Peer;
import net.RequestContext;
import packet.CommandBase;
import packet.format.MessageFactory;
import packet.format.PacketFormat;

public class MultiRedundancyCommand extends CommandBase {
    private final static Logger log = Log.getLogger(MultiRedundancyCommand.class);

    public final static int INCOMMAND_ID = 0x160;

    private final static String FMT_MULTI_REDUNDANCY = "I2<eventType>S0<params>";

    public int eventType;
    public String params;

    /**
     * Built per instance from the same format string; the send methods use it to build outgoing
     * 0x160 packets.
     */
    PacketFormat format = MessageFactory.create(FMT_MULTI_REDUNDANCY);

    public MultiRedundancyCommand() {
        super(FMT_MULTI_REDUNDANCY);
        setValidationRequired(false);
    }

    public MultiRedundancyCommand(Peer peer) {
        super(peer);
    }

    @Override
    public Packet handle(RequestContext context) {
        System.out.println("{}^_^_^_^_^_^ Received MultiRedundancy Setting from " +
                context.getConnection().getRemoteAddr());
        ResultCode resultCode = ResultCode.SUCCESS;
        // The connected device must be a KeServerDevice or null; the cast fails for any other
        // type, and null is handled below.
        KeServerDevice device = (KeServerDevice)context.getConnectedDevice();
        // The settings are applied before the null check. They therefore take effect even when no
        // KeServerDevice is found and no response is sent.
        ManagerFacade.getInstance().applySetting(context, 0, params);
        if (device == null) {
            System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting from " +
                    context.getConnection().getRemoteAddr() + " But could not find its KEServer Object!!!");
            return null;
        }
        Packet response = respond(context, resultCode);
        try {
            // The response goes out directly on the connection and handle returns null. A send
            // failure is only printed.
            context.getConnection().send(response);
            System.out.println("^_^_^_^_^_^ Received MultiRedundancy Setting from " +
                    context.getConnection().getRemoteAddr() + " and respond it : " + response.getCmd());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    public ResultCode sendSetting(String params) {
        return sendSettingChecked(params, false);
    }

    /**
     * With isNeedRetry true, the result of sendWithResponse is returned. Otherwise a completed
     * sendPacket yields SUCCESS, an IOException yields SEND_DATA_FAIL, and a null packet from
     * buildPacket yields FAIL.
     */
    public ResultCode sendSettingChecked(String params, boolean isNeedRetry) {
        // The event type is fixed at 0, whatever the eventType field holds.
        Packet packet = format.buildPacket(INCOMMAND_ID, new Object[] { 0, params });
        if (packet != null) {
            // The log line reads the peer's app connection, so a peer must be set, as the Peer
            // constructor does.
            System.out.println("^_^_^_^_^_^ Send MultiRedundancy Setting to "
                    + getPeer().getAppConnection().getRemoteAddr()
                    + " " + ThreadInfo.describe(Thread.currentThread()));
            if (isNeedRetry) {
                return sendWithResponse(packet);
            } else {
                try {
                    this.sendPacket(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SEND_DATA_FAIL;
                }
                return ResultCode.SUCCESS;
            }
        } else {
            return ResultCode.FAIL;
        }
    }

    // sends the setting and waits for the response; the event type is always sent as 0
    public ResultCode requestSetting(int eventType, String params) {
        Packet packet = format.buildPacket(INCOMMAND_ID, new Object[] { 0, params });
        if (packet != null) {
            return sendWithResponse(packet);
        } else {
            return ResultCode.FAIL;
        }
    }

}
