package packet.format;

/**
 * A container that PacketFormat parses a message into: its public fields, named by the format's
 * tags, receive the parsed values.
 */
public interface AppContext {
}
