package device;

import com.obterel.KX.manager.main.ManagerFacade;

import session.RxConnection;

/**
 * What a receiver may connect to: a registered transmitter (a bound target), or a target of the
 * data file that takes each stream from one of its transmitters.
 */
public class Target extends DeviceBase {
    /**
     * What is known of a transmitter not on line: no name, no address.
     */
    private static final VersionParam OFF_LINE = new VersionParam();
    static {
        OFF_LINE.ipAddr = new byte[4];
    }

    private transient BiTReceiverHolder tx;
    private String[] txIds = new String[0];
    private byte streams = 0x03;
    private byte activePerm = 2;
    private transient ConnectionStatus connStatus = new ConnectionStatus();
    private String altDesc;

    public Target() {
    }

    Target(BiTReceiverHolder tx) {
        super(tx.getId(), tx.getName(), "");
        this.tx = tx;
        this.txIds = new String[] {tx.getId()};
    }

    /**
     * A copy whose description can be changed for one reply.
     */
    public Target copy() {
        Target t = new Target();
        t.setId(getId());
        t.setName(getName());
        t.setDescription(getDescription());
        t.tx = tx;
        t.txIds = txIds;
        t.streams = streams;
        t.activePerm = activePerm;
        t.connStatus = new ConnectionStatus(connStatus);
        t.altDesc = getAltDesc();
        return t;
    }

    public boolean isBound() {
        return tx != null;
    }

    /**
     * The transmitter of each stream.
     */
    public String[] getTxIds() {
        return txIds;
    }

    public byte getStreams() {
        return streams;
    }

    public byte getActivePerm() {
        return activePerm;
    }

    public byte getAltStreams() {
        return streams;
    }

    public ConnectionStatus getConnStatus() {
        return connStatus;
    }

    public short getTypeNStatus() {
        return (short)(connStatus.getCode() | (isBound() ? 0x8000 : 0));
    }

    /**
     * The transmitter of each stream; one not on line is known by its id alone, its address zero.
     */
    public Device[] getTxMap() {
        return java.util.Arrays.stream(txIds).map(id -> {
            Device d = ManagerFacade.getDeviceFactory().getDevice(id);
            return d instanceof BiTReceiverHolder && d.isManaged() ? d : new Device(id, OFF_LINE);
        }).toArray(Device[]::new);
    }

    /**
     * Bit 0: the target's transmitter is on.
     */
    public short getTypeNStatusExt() {
        return (short)(tx != null && tx.isPowerOn() ? 1 : 0);
    }

    public String getAltDesc() {
        return altDesc != null ? altDesc : "[" + new StreamFlags(streams).describe() + "]" + getDescription();
    }

    public void setAltDesc(String altDesc) {
        this.altDesc = altDesc;
    }

    public byte[] getAesKey() {
        return tx == null ? null : tx.getAesKey();
    }

    /**
     * A stream is active while some receiver has it open.
     */
    public void refreshStatus() {
        byte[] open = new byte[3];
        for (RxConnection c : ManagerFacade.getConnectionManager().getConnections(null)) {
            if (c.getTargetId().equals(getId())) {
                for (int i = 0; i < open.length; i++) {
                    if ((c.getStreams() & (1 << i)) != 0) {
                        open[i]++;
                    }
                }
            }
        }
        for (int i = 0; i < open.length; i++) {
            connStatus.setStream(i, open[i]);
        }
    }
}
