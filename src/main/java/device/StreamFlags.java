/*
 * Holds a byte of stream bits (Main, Sub, Extra in bits 0 to 2), lets each be set or cleared, and
 * gives them back as a byte or as readable text.
 */
package device;

/**
 * The streams of a target, one bit each.
 */
public class StreamFlags {
    private static final int MAIN = 0x01;
    private static final int SUB = 0x02;
    private static final int EXTRA = 0x04;

    private int flags;

    /**
     * A negative byte sign-extends here; toByte keeps only the low eight bits.
     */
    public StreamFlags(byte flags) {
        this.flags = flags;
    }

    public void setMainStream(boolean on) {
        set(MAIN, on);
    }

    public void setSubStream(boolean on) {
        set(SUB, on);
    }

    public void setExtraStream(boolean on) {
        set(EXTRA, on);
    }

    private void set(int bit, boolean on) {
        flags = on ? flags | bit : flags & ~bit;
    }

    public byte toByte() {
        return (byte)flags;
    }

    /**
     * The streams that are on, e.g. "Main+Sub".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        String[] names = {"Main", "Sub", "Extra"};
        for (int i = 0; i < names.length; i++) {
            // Bit i pairs with names[i], matching MAIN, SUB and EXTRA; e.g. 0x05 gives
            // "Main+Extra".
            if ((flags & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? "+" : "").append(names[i]);
            }
        }
        return sb.toString();
    }
}
