package device;

/**
 * A transmitter, with the receiver built into it.
 */
public class BiTReceiverHolder extends Device {
    private final MrDevice biTReceiver;
    private volatile byte[] aesKey;

    public BiTReceiverHolder(String id, VersionParam version) {
        super(id, version);
        biTReceiver = new MrDevice(id, version);
    }

    public MrDevice getBiTReceiver() {
        return biTReceiver;
    }

    @Override
    void setPeer(net.Peer peer) {
        super.setPeer(peer);
        biTReceiver.setPeer(peer);
    }

    /**
     * The built-in receiver is on when the transmitter is.
     */
    @Override
    public void setPowerOn(boolean powerOn) {
        super.setPowerOn(powerOn);
        biTReceiver.setPowerOn(powerOn);
    }

    /**
     * The key the transmitter encrypts its streams with, or null.
     */
    public byte[] getAesKey() {
        return aesKey;
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    /**
     * After a logout the built-in receiver lets go of the sessions that have ended.
     */
    public void onLogout() {
        biTReceiver.resetSession();
    }
}
