package net;

import java.util.Set;

/**
 * One socket connection to a device or SDK client.
 */
public class SdkConnection {
    /**
     * Commands sent every few seconds by every device: a warning about one of them would flood
     * the log.
     */
    private static final Set<Integer> TRACE_IGNORED = Set.of(0x218, 0x219, 0x228);

    /**
     * Whether parse warnings about this command are left out of the log. A command that was
     * never set has nothing to trace.
     */
    public static boolean isTraceIgnored(Integer command) {
        return command == null || TRACE_IGNORED.contains(command);
    }
}
