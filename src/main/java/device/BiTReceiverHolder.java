package device;

/**
 * A transmitter, with the receiver built into it.
 */
public class BiTReceiverHolder extends Device implements SamePcDevice {
    private final MrDevice biTReceiver;
    private volatile byte[] aesKey;
    private final StreamStates streamStates = new StreamStates();
    private volatile int streamResolution1;
    private volatile int streamResolution2;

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

    public StreamStates getStreamStates() {
        return streamStates;
    }

    /**
     * The resolution of the main stream (type 0x02).
     */
    public int getStreamResolution1() {
        return streamResolution1;
    }

    public void setStreamResolution1(int resolution) {
        this.streamResolution1 = resolution;
    }

    /**
     * The resolution of the sub stream (type 0x20).
     */
    public int getStreamResolution2() {
        return streamResolution2;
    }

    public void setStreamResolution2(int resolution) {
        this.streamResolution2 = resolution;
    }

    /**
     * One transmitter with one screen, whose two streams have their own resolutions.
     */
    @Override
    public int getSamePcTxScreen(int index) {
        return index == 0 ? 1 : 0;
    }

    @Override
    public int getSamePcTxSize() {
        return 1;
    }

    @Override
    public int getSamePcScreenResolution(int index) {
        return index == 0 ? streamResolution1 : streamResolution2;
    }

    /**
     * After a logout the built-in receiver lets go of the sessions that have ended.
     */
    public void onLogout() {
        biTReceiver.resetSession();
    }
}
