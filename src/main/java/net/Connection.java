package net;

/**
 * The device on a connection.
 */
public interface Connection {
    String getId();

    void setPowerOn(boolean powerOn);
}
