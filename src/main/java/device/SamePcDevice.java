package device;

/**
 * A transmitter whose streams show the screens of one PC.
 */
public interface SamePcDevice {
    String getId();

    /**
     * How many screens transmitter i of the PC carries.
     */
    int getSamePcTxScreen(int index);

    /**
     * How many transmitters the PC has.
     */
    int getSamePcTxSize();

    /**
     * The resolution of screen i, two to a transmitter.
     */
    int getSamePcScreenResolution(int index);
}
