package packet.format;

import net.Peer;
import packet.CommandBase;

/**
 * A command that sends to a device and takes its response.
 */
public class ResponseCommand extends CommandBase {
    public ResponseCommand(String inFmt, Class<?> inClass, Peer peer) {
        super(inFmt, inClass, peer);
    }

    /**
     * inFmt lays out the reply, parsed into inClass; outFmt the request.
     */
    public ResponseCommand(String inFmt, Class<?> inClass, String outFmt) {
        super(inFmt, inClass, outFmt, null);
    }
}
