package session;

/**
 * What one monitor of a receiver shows: a target and the streams it is allowed.
 */
public class MrStatus {
    public byte[] targetId;
    public short streamPerm;
    public byte monitor;
    public byte[] reserved;
}
