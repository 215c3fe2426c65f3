package device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state a transmitter last reported for each of its stream types.
 */
public class StreamStates {
    private final Map<Byte, Byte> states = new ConcurrentHashMap<>();

    public byte getState(byte streamType) {
        return states.getOrDefault(streamType, (byte)0);
    }

    public void setState(byte streamType, byte state) {
        states.put(streamType, state);
    }
}
