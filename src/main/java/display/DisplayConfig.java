package display;

/**
 * The layout of a receiver's screens: columns by rows, and which axis is scaled (1 columns,
 * 2 rows, 0 none).
 */
public class DisplayConfig {
    public int dimensionX;
    public int dimensionY;
    public int scaleMode;
}
