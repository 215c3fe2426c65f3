/*
 * Records one receiver-to-target connection for a session and gives its fields as text or wire
 * bytes. The receiver and target ids are kept as hex text and turned into bytes on each call.
 * Names are looked up through ManagerFacade on every call, and each gives "" once its device,
 * target or session can no longer be found. Only the stream mask can change after construction.
 */
package session;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.obterel.KX.manager.main.ManagerFacade;

import device.Device;
import device.Target;
import user.User;
import util.HexCodec;

/**
 * The streams a receiver has open to a target, for a session.
 */
public class RxConnection {
    /**
     * Shared by all connections, so each one gets a distinct, rising id within this process.
     */
    private static final AtomicLong counter = new AtomicLong();

    /**
     * Taken once at construction, so the first connection made gets id 1.
     */
    private final long id = counter.incrementAndGet();
    private final String sessionId;
    private final String rxId;
    private final String targetId;
    /**
     * Volatile so that a change made through setStreams is seen by any thread that later reads
     * getStreams.
     */
    private volatile byte streams;
    private final byte mode;
    private final long startTime = System.currentTimeMillis();

    public RxConnection(String sessionId, String rxId, String targetId, byte streams, byte mode) {
        this.sessionId = sessionId;
        this.rxId = rxId;
        this.targetId = targetId;
        this.streams = streams;
        this.mode = mode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRxId() {
        return rxId;
    }

    public String getTargetId() {
        return targetId;
    }

    public byte getStreams() {
        return streams;
    }

    public void setStreams(byte streams) {
        this.streams = streams;
    }

    public byte getMode() {
        return mode;
    }

    public Target getTarget() {
        return ManagerFacade.getDeviceFactory().getTarget(targetId);
    }

    /**
     * The buffer is 12 bytes: four leading zero bytes, then the id as a big-endian long at offset
     * 4. For example, id 1 gives eleven zero bytes followed by a 1.
     */
    public byte[] getIdBytes() {
        return ByteBuffer.allocate(12).putLong(4, id).array();
    }

    public byte[] getRxIdBytes() {
        return HexCodec.hexToBytes(rxId);
    }

    public byte[] getTargetIdBytes() {
        return HexCodec.hexToBytes(targetId);
    }

    /**
     * The start time as the 7 bytes of its yyyyMMddHHmmss digits, formatted in this host's default
     * time zone.
     */
    public byte[] getStartTimeBytes() {
        return HexCodec.dateToBytes(new Date(startTime));
    }

    public String getRxName() {
        Device rx = ManagerFacade.getDeviceFactory().getDevice(rxId);
        return rx == null ? "" : rx.getName();
    }

    public String getTargetName() {
        Target target = getTarget();
        return target == null ? "" : target.getName();
    }

    public String getUsername() {
        User user = ManagerFacade.getSessionManager().findUser(sessionId);
        return user == null ? "" : user.getName();
    }
}
