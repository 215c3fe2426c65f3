/*
 * Holds the version record of a device or of this manager as plain public fields. Arrays start
 * pre-sized (eight-byte ids, four-byte addresses) and strings start empty, so unfilled fields are
 * not null.
 */
package model;

import packet.format.AppContext;

/**
 * The version information of a device or of this manager.
 */
public class VersionInfo implements AppContext {
    public int devType;
    public int hwVersion;
    public int fwVersion;
    public byte[] devId = new byte[8];
    public String devName = "";
    public byte[] ipAddr = new byte[4];
    public short port;
    public byte mode;
    public byte status;
    public byte[] peerId = new byte[8];
    public byte[] peerIpAddr = new byte[4];
    public short peerPort;
    public byte[] primaryId = new byte[8];
    public byte[] primaryIpAddr = new byte[4];
    public String groupId = "";
}
