package packet.format;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import net.Packet;

/**
 * Where PacketFormat hands each chunk of a chunked transfer.
 */
public interface PacketSender {
    PacketAttr getPacketAttr();

    ResultCode send(Packet packet, int index, long sentLength, int chunkLength, long totalLength) throws IOException;
}
