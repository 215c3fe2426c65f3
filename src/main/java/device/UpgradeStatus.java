package device;

/**
 * Where a device is in a firmware upgrade: phase 0 when none is running.
 */
public class UpgradeStatus {
    public volatile int phase;
}
