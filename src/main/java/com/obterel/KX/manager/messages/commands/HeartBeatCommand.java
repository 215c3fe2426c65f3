/*
 * Keeps a peer link alive in both directions. As a handler it answers incoming heartbeat 0x218
 * with the same sequence and the local time. As a sender it builds 0x218 packets, and
 * handleResponse parses the replies. Both incoming heartbeats and replies mark the connection as
 * powered on. start and stop manage a HeartBeatTimer that drives periodic sending.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import net.Connection;
import net.Packet;
import net.Peer;
import net.SdkConnection;
import net.RequestContext;
import packet.CommandBase;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.FormatException;
import host.RemoteConnection;
import util.HexCodec;

public class HeartBeatCommand extends CommandBase
{
    public static final int INCOMMAND_ID = 0x218;
    public int sequence;
    
    /**
     * Set from the incoming heartbeat's I8 field and stored as the remote connection's last access
     * time.
     */
    public long peerTime;
    
    public short rc;
    
    /**
     * Null until start; stop resets it so the next start builds a fresh timer and task.
     */
    private HeartBeatTimer heartBeatTimer = null;
    
    String threadLabel = "";
    
    public final static String FMT_HEARTBEAT = "I4<sequence>I8<peerTime>";
    
    public final static String FMT_HEARTBEAT_RESP = "R2<rc>I4<sequence>I8<localTime>";
    public static final long year2000Seconds = 946684800L;
    PacketFormat heartBeatSender = MessageFactory.create(FMT_HEARTBEAT);
    /**
     * Built with this command, unlike heartBeatSender, and used both to build replies and to parse
     * replies to heartbeats sent from here.
     */
    PacketFormat heartBeatReplier = new PacketFormat(FMT_HEARTBEAT_RESP, this);
    
    public HeartBeatCommand()
    {
        this(null);
    }
    
    public HeartBeatCommand(Peer peer)
    {
        super(FMT_HEARTBEAT, null, peer);
        setValidationRequired(false);
    }
    
    static long getLocalTime()
    {
        // Unix seconds minus year2000Seconds plus HexCodec's offset. For example, at Unix second
        // 946684810 with offset 0, the result is 10.
        return System.currentTimeMillis() / 1000 - year2000Seconds + HexCodec.getTimeOffset();
    }
    
    private void markPowerOn(Connection connection)
    {
        if(connection != null)
        {
            // Any heartbeat traffic counts as proof that the peer is powered on.
            connection.setPowerOn(true);
            if(connection instanceof RemoteConnection)
            {
                ((RemoteConnection)connection).setLastAccessRemoteTime(peerTime);
            }
        }
    }

    @Override
    public Packet handle(RequestContext requestContext)
    {
        // No null check is needed here because markPowerOn ignores a null connection.
        markPowerOn(requestContext.getConnectedDevice());

        return heartBeatReplier.buildPacket(requestContext.getResponseCmd(), new Object[]{ResultCode.SUCCESS.getValue(), 
            sequence, getLocalTime()});
    }
    
    ResultCode sendHeartBeat(int seq) throws IOException
    {
        // The packet carries the caller's sequence and the current local time. A null packet
        // yields FAIL, while an IOException from the send reaches the caller.
        Packet packet = heartBeatSender.buildPacket(INCOMMAND_ID, new Object[]{seq, getLocalTime()});
        if(packet != null)
        {
            sendPacket(packet);
            return ResultCode.SUCCESS;
        }
        return ResultCode.FAIL;
    }

    @Override
    public ResultCode handleResponse(Packet resPacket, SdkConnection connection)
    {
        try
        {
            // If parsing fails, the error is printed and the power-on mark is skipped, but SUCCESS
            // is still returned.
            heartBeatReplier.parse(resPacket);
            markPowerOn(connection.getConnectedDevice());
        }
        catch(FormatException e)
        {
            e.printStackTrace();
        }
        return ResultCode.SUCCESS;
    }
    
    public void start()
    {
        if(heartBeatTimer == null)
            heartBeatTimer = new HeartBeatTimer(this);
        heartBeatTimer.start();
    }
    
    public void stop()
    {
        if(heartBeatTimer != null)
            heartBeatTimer.stop();
        heartBeatTimer = null;
    }
}
