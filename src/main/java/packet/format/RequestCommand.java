package packet.format;

import packet.CommandBase;

/**
 * A command that handles requests from devices.
 */
public class RequestCommand extends CommandBase {
    public RequestCommand(String inFmt) {
        super(inFmt);
    }

    public RequestCommand(String inFmt, String outFmt) {
        super(inFmt, null, outFmt, null);
    }
}
