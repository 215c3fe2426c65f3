package device;

/**
 * A transmitter.
 */
public class BiTReceiverHolder extends Device {
    public BiTReceiverHolder(String id, VersionParam version) {
        super(id, version);
    }
}
