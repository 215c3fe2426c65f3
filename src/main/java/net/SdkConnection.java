package net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.bio.SocketEndPoint;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import device.Device;
import packet.CommandRegistry;

/**
 * One socket connection to a device or SDK client. Each frame is a 2-byte length of what follows,
 * a flags byte (bit 0: the sender expects a response) and the packet. One thread reads the
 * frames: a reply goes to whoever waits for it, any other packet to its command.
 */
public class SdkConnection implements Runnable {
    private static final Logger log = Log.getLogger(SdkConnection.class);

    /**
     * Commands sent every few seconds by every device: a warning about one of them would flood
     * the log.
     */
    private static final Set<Integer> TRACE_IGNORED = Set.of(0x218, 0x219, 0x228);

    private final SocketEndPoint endPoint;
    private final boolean fromSdk;
    private final DataOutputStream out;
    private final Map<Integer, Queue<Consumer<Packet>>> waiting = new ConcurrentHashMap<>();
    private volatile Connection connectedDevice;
    private volatile boolean blocked;
    private volatile int retryBeforeClose;

    public SdkConnection(Socket socket, boolean fromSdk) throws IOException {
        this.endPoint = new SocketEndPoint(socket);
        this.fromSdk = fromSdk;
        this.out = new DataOutputStream(endPoint.getOutputStream());
    }

    /**
     * Whether parse warnings about this command are left out of the log. A command that was
     * never set has nothing to trace.
     */
    public static boolean isTraceIgnored(Integer command) {
        return command == null || TRACE_IGNORED.contains(command);
    }

    public boolean isFromSdk() {
        return fromSdk;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }

    public String getRemoteAddr() {
        return endPoint.getRemoteAddr();
    }

    public String getLocalAddr() {
        return endPoint.getLocalAddr();
    }

    public int getMaxIdleTime() {
        return endPoint.getMaxIdleTime();
    }

    public void setMaxIdleTime(int maxIdleTime) {
        try {
            endPoint.setMaxIdleTime(maxIdleTime);
        } catch (IOException e) {
            log.warn(e);
        }
    }

    /**
     * The connection is closed after this many idle times pass in a row with nothing read.
     */
    public void setKeepAlive(int idleTime, int retryBeforeClose) {
        setMaxIdleTime(idleTime);
        this.retryBeforeClose = retryBeforeClose;
    }

    /**
     * A blocked connection stays open but its packets are dropped.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Connection getConnectedDevice() {
        return connectedDevice;
    }

    public void setConnectedDevice(Connection device) {
        this.connectedDevice = device;
    }

    public boolean isOpen() {
        return endPoint.isOpen();
    }

    public void send(Packet packet) throws IOException {
        synchronized (out) {
            out.writeShort(packet.getLength() + 1);
            out.writeByte(packet.isExpectingResponse() ? 1 : 0);
            out.write(packet.getData(), 0, packet.getLength());
            out.flush();
        }
    }

    /**
     * The next packet with this command that no earlier handler waits for is handed to the
     * handler instead of being dispatched.
     */
    public void expect(int responseCmd, Consumer<Packet> handler) {
        waiting.computeIfAbsent(responseCmd, k -> new ConcurrentLinkedQueue<>()).add(handler);
    }

    /**
     * Stops the handler waiting; false when it has had its packet already.
     */
    public boolean cancel(int responseCmd, Consumer<Packet> handler) {
        return waiting.get(responseCmd).remove(handler);
    }

    /**
     * Sends a request and waits for its reply; null when none comes in time.
     */
    public Packet request(Packet packet, long timeoutMillis) throws IOException {
        CompletableFuture<Packet> reply = new CompletableFuture<>();
        int responseCmd = packet.getCmd() + 1;
        Consumer<Packet> waiter = reply::complete;
        expect(responseCmd, waiter);
        packet.setExpectingResponse(true);
        send(packet);
        try {
            return reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            cancel(responseCmd, waiter);
            return null;
        }
    }

    @Override
    public void run() {
        DataInputStream in = new DataInputStream(endPoint.getInputStream());
        int idle = 0;
        try {
            while (true) {
                byte[] data;
                int flags;
                try {
                    int length = in.readUnsignedShort();
                    flags = in.readUnsignedByte();
                    data = new byte[length - 1];
                    in.readFully(data);
                    idle = 0;
                } catch (SocketTimeoutException e) {
                    if (++idle > retryBeforeClose) {
                        log.info("Connection from {} idle, closed", getRemoteAddr());
                        break;
                    }
                    continue;
                }
                if (blocked || data.length < 2) {
                    continue;
                }
                Packet packet = new Packet(data, data.length, (flags & 1) != 0);
                Queue<Consumer<Packet>> queue = waiting.get(packet.getCmd());
                Consumer<Packet> waiter = queue == null ? null : queue.poll();
                if (waiter != null) {
                    waiter.accept(packet);
                } else {
                    CommandRegistry.dispatch(this, packet);
                }
            }
        } catch (IOException e) {
            log.debug("Connection from {} ended: {}", getRemoteAddr(), e.getMessage());
        } finally {
            close();
        }
    }

    public void close() {
        try {
            endPoint.close();
        } catch (IOException e) {
            log.ignore(e);
        }
        if (connectedDevice instanceof Device) {
            ((Device)connectedDevice).connectionClosed(this);
        }
    }
}
