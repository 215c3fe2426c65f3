package events;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.messages.commands.EventCommand;

import device.MrDevice;
import net.Peer;
import net.RequestContext;
import net.SdkConnection;

/**
 * Passes events on to the SDK clients connected to the manager.
 */
public class EventDispatcher {
    private static final Logger log = Log.getLogger(EventDispatcher.class);

    public void dispatchEvent(RequestContext context, int eventType, String params) {
        forward(eventType, params, context.getConnection());
    }

    /**
     * An event about a receiver, named by its id.
     */
    public void dispatch(int eventId, MrDevice device) {
        forward(eventId, device.getId(), null);
    }

    /**
     * Sends the event to every SDK client but the one it came from.
     */
    public void forward(int eventType, String params, SdkConnection from) {
        for (SdkConnection connection : ManagerFacade.getInstance().getConnections()) {
            if (connection != from && connection.isFromSdk() && connection.isOpen()) {
                log.debug("Event {} passed on to {}", eventType, connection.getRemoteAddr());
                new EventCommand(new Peer(connection)).sendEvent(eventType, params);
            }
        }
    }
}
