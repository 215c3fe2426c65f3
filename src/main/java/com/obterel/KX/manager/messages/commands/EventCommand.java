/*
 * Receives and sends event messages (0x0406) carrying a 2-byte event type and a string parameter.
 * On receipt, event 20514 and events from connections without a device go to the event dispatcher
 * with no reply. Events from a device are first acknowledged with SUCCESS on the connection and
 * then passed to device.onEvent. The sending side builds the same format and either waits for a
 * response or only writes the packet.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

import constants.EventNames;
import device.Device;
import net.Packet;
import net.Peer;
import net.RequestContext;
import packet.CommandBase;
import packet.format.MessageFactory;
import packet.format.PacketFormat;

public class EventCommand extends CommandBase {

    public static final int INCOMMAND_ID = 0x0406;

    private static final Logger log = Log.getLogger(EventCommand.class);

    private static final String FMT_EVENT = "I2<eventType>S0<params>";

    public int eventType;

    public String params;

    PacketFormat serializer = MessageFactory.create(FMT_EVENT);


    /**
     * The no-argument form decodes FMT_EVENT for incoming events; the Peer form is the one the
     * send methods use through getPeer.
     */
    public EventCommand() {
        super(FMT_EVENT);
        setValidationRequired(false);

    }

    public EventCommand(Peer peer) {
        super(peer);
    }

    @Override
    public Packet handle(RequestContext requestContext) {

        String remoteAddr = requestContext.getConnection().getRemoteAddr();

        ResultCode result = ResultCode.SUCCESS;

        Device device = (Device) requestContext.getConnectedDevice();

        if (params != null && !params.isEmpty()) {

            log.debug("Received CmdEvent {} with parameter[{}] from {}", EventNames.nameOf(eventType), params, remoteAddr);

        }
        else {

            log.debug("Received CmdEvent {} from {}", EventNames.nameOf(eventType), remoteAddr);

        }

        // Event 20514 is routed to the dispatcher even when a device is attached, so the device
        // never sees it.
        if(eventType == 20514){

            ManagerFacade.getEventDispatcher().dispatchEvent(requestContext, eventType, params);

            return null;
        }

        if (device == null) {

            ManagerFacade.getEventDispatcher().dispatchEvent(requestContext, eventType, params);

            return null;
        }

        // The acknowledgement is written here rather than returned, so it goes out before
        // device.onEvent runs; handle then returns null.
        Packet p = respond(requestContext, result);

        try {

            requestContext.getConnection().send(p);

        }
        catch (IOException e) {

            e.printStackTrace();
        }

        if (device != null) {

            device.onEvent(eventType, params);

        }

        return null;
    }
    public ResultCode sendEvent(int event,String params){
        return sendEvent(event,params,false);
    }
    /**
     * With waitFlag the call blocks and returns the response result. Otherwise it returns SUCCESS
     * after writing, SEND_DATA_FAIL on an IOException, and FAIL if the packet cannot be built. The
     * debug call reads the peer's app connection address before sending, so that connection must
     * be set.
     */
    public ResultCode sendEvent(int event,String params ,boolean waitFlag){

        Packet packet = serializer.buildPacket(INCOMMAND_ID, new Object[] {event, params});

        if (packet != null) {

            log.debug("Send CmdEvent {} with parameter[{}] to {}", EventNames.nameOf(event), params, getPeer().getAppConnection().getRemoteAddr());


            if (waitFlag) {
                return sendWithResponse(packet);
            } else {
                try {

                    sendPacket(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SEND_DATA_FAIL;
                }
            }

            return ResultCode.SUCCESS;
        }
        return ResultCode.FAIL;
    }

    /**
     * Behaves like sendEvent with waitFlag set to true.
     */
    public ResultCode sendEventForResponse(int event,String params){

        Packet packet = serializer.buildPacket(INCOMMAND_ID, new Object[] {event, params});

        if (packet != null) {

            log.debug("Send CmdEvent {} with parameter[{}] to {}", EventNames.nameOf(event), params, getPeer().getAppConnection().getRemoteAddr());

            return sendWithResponse(packet);

        }
        return ResultCode.FAIL;
    }
}
