/*
 * Builds a PacketFormat for the given format string.
 */
package packet.format;

public class MessageFactory {
    public static PacketFormat create(String format) {
        return new PacketFormat(format);
    }
}
