package device;

/**
 * What a receiver may do with one target, and how its connection to it reads.
 */
public class TargetAccess {
    private final Target target;
    private final short buttonStatus;
    private final String connectDescription;

    public TargetAccess(Target target, short buttonStatus, String connectDescription) {
        this.target = target;
        this.buttonStatus = buttonStatus;
        this.connectDescription = connectDescription;
    }

    public String getId() {
        return target.getId();
    }

    public byte[] getIdBytes() {
        return target.getIdBytes();
    }

    /**
     * Reserved, always 0.
     */
    public int getZero() {
        return 0;
    }

    public short getOldAccess() {
        return target.getActivePerm();
    }

    /**
     * The streams the receiver has open to the target.
     */
    public short getButtonStatus() {
        return buttonStatus;
    }

    public String getConnectDescription() {
        return connectDescription;
    }
}
