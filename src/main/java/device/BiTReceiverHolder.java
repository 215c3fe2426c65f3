package device;

/**
 * A transmitter, with the receiver built into it.
 */
public class BiTReceiverHolder extends Device {
    private final MrDevice biTReceiver;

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
     * After a logout the built-in receiver lets go of the sessions that have ended.
     */
    public void onLogout() {
        biTReceiver.resetSession();
    }
}
