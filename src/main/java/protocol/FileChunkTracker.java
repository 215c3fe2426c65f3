package protocol;

import packet.format.PacketAttr;

/**
 * The chunk layout of a file transfer: a 4-byte sequence, whose top bit marks the last chunk, and
 * the data with a 4-byte length.
 */
public class FileChunkTracker extends PacketAttr {
    public FileChunkTracker() {
        super("I4<sequence>V4<data>", 0x80000000);
    }
}
