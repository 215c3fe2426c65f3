package constants;

import java.util.Map;

/**
 * Names of the events that the manager itself deals with, for the log.
 */
public class EventNames {
    private static final Map<Integer, String> names = Map.of(
            328, "RX_WORKING_MODE_CHANGED",
            352, "SWITCHED_TO_LOCAL_PC",
            20486, "FILE_RECEIVE_STARTED",
            20487, "FILE_RECEIVED");

    public static String nameOf(int eventType) {
        return names.getOrDefault(eventType, "EVENT_" + eventType);
    }
}
