/*
 * Sends packet 0x148 describing a same-PC device's screens. A ScreenResolutionPayload supplies the
 * target ID, the reserved word, the screen count and the resolution table that the format packs.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import device.SamePcDevice;
import net.Packet;
import net.Peer;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseCommand;

public class ScreenResolutionCommand extends ResponseCommand {

    private final static String FMT_SCREEN_RESOLUTION = "D16<targetId>I4<reserved>D1<screenCount>D32<bytesResolutions>";
    /**
     * The format fields add up as 16 + 4 + 1 + 32 = 53 bytes.
     */
    public final static int LENGTH_PARAM = 53;

    PacketFormat format = MessageFactory.create(FMT_SCREEN_RESOLUTION);

    public ScreenResolutionCommand(Peer peer) {
        super(null, null, peer);
    }

    public ResultCode sendScreenResolution(SamePcDevice device) {
        try {
            // Any exception from building or sending becomes SEND_DATA_FAIL. A null packet is not
            // sent but still yields SUCCESS.
            Packet packet = format.buildPacket(0x148, new Object[] { new ScreenResolutionPayload(this, device) });
            if (packet != null)
                sendPacket(packet);
        } catch (Exception e){
            e.printStackTrace();
            return ResultCode.SEND_DATA_FAIL;
        }
        return ResultCode.SUCCESS;
    }
}
