package device;

/**
 * Something a receiver can be connected to, known on the wire by its 8-byte id.
 */
public interface Entity {
    byte[] getIdBytes();
}
