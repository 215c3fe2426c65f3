package packet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;

import net.Packet;
import net.Peer;
import net.RequestContext;
import net.SdkConnection;
import packet.format.AppContext;
import packet.format.ContainerSink;
import packet.format.FormatException;
import packet.format.FormatTag;
import packet.format.MessageFactory;
import packet.format.PacketFormat;
import packet.format.ResponseHandler;

/**
 * A command of the device protocol. As a handler it is created for one incoming packet, which is
 * parsed into its public fields (or into its in-class), and handle builds the reply. As a sender
 * it is created on a peer and sends to it.
 */
public class CommandBase implements AppContext {
    private static final Logger log = Log.getLogger(CommandBase.class);

    /**
     * How long a request waits for the device's reply.
     */
    public static final long RESPONSE_TIMEOUT = 5000;

    private final PacketFormat inputMatcher;
    private final Class<?> inClass;
    private final PacketFormat outputMatcher;
    private Peer peer;
    private Object inParam = this;
    private boolean validationRequired = true;
    private RequestContext context;

    public CommandBase(String inFmt) {
        this(inFmt, null, null, null);
    }

    public CommandBase(Peer peer) {
        this(null, null, null, peer);
    }

    public CommandBase(String inFmt, Class<?> inClass, Peer peer) {
        this(inFmt, inClass, null, peer);
    }

    /**
     * Without an in-class the command itself is the container of what it parses.
     */
    public CommandBase(String inFmt, Class<?> inClass, String outFmt, Peer peer) {
        if (inFmt == null) {
            inputMatcher = null;
        } else if (inClass == null) {
            inputMatcher = new PacketFormat(inFmt, this);
        } else {
            inputMatcher = new PacketFormat(inFmt, inClass);
        }
        this.inClass = inClass;
        outputMatcher = outFmt == null ? null : MessageFactory.create(outFmt);
        this.peer = peer;
    }

    public static ManagerFacade getSIF() {
        return ManagerFacade.getInstance();
    }

    /**
     * The command id this class handles, from its INCOMMAND_ID.
     */
    protected int getCommandId() {
        try {
            return getClass().getField("INCOMMAND_ID").getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /**
     * A command that requires validation is handled only for a packet that holds every field of
     * its format; without, a packet that ends early is handled with the fields it holds.
     */
    public void setValidationRequired(boolean validationRequired) {
        this.validationRequired = validationRequired;
    }

    /**
     * Parses the request and handles it; returns the reply, or null for none.
     */
    public Packet dispatch(RequestContext context) throws Exception {
        this.context = context;
        if (inputMatcher != null) {
            Packet raw = context.getRawPacket();
            inputMatcher.setPacketInfo(raw.getCmd(), context.getConnection().getRemoteAddr());
            AppContext container = inClass == null ? this : (AppContext)inClass.getDeclaredConstructor().newInstance();
            ContainerSink sink = new ContainerSink(container);
            int[] stored = {0};
            inputMatcher.parse(raw.getData(), raw.getLength(), (tag, index, value) -> {
                stored[0]++;
                sink.setField(tag, index, value);
            });
            inParam = container;
            int fields = 0;
            for (FormatTag tag = inputMatcher.firstTag(); tag != null; tag = inputMatcher.nextTag()) {
                fields += tag.type == 'X' ? 0 : 1;
            }
            if (validationRequired && stored[0] < fields) {
                log.info("Command 0x{} from {} ignored: {} of {} fields", Integer.toHexString(raw.getCmd()),
                        context.getConnection().getRemoteAddr(), stored[0], fields);
                return null;
            }
        }
        return handle(context);
    }

    public Packet handle(RequestContext context) {
        return null;
    }

    /**
     * Called with the reply to a packet this command sent with sendPacket.
     */
    public ResultCode handleResponse(Packet response, SdkConnection connection) {
        return ResultCode.SUCCESS;
    }

    public Object getInParam() {
        return inParam;
    }

    public PacketFormat getOutputMatcher() {
        return outputMatcher;
    }

    public SdkConnection getConnection() {
        return context.getConnection();
    }

    public Peer getPeer() {
        return peer;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public Packet respond(RequestContext context, ResultCode rc) {
        return new Packet(context.getRawPacket(), rc.getValue());
    }

    /**
     * The reply with the result code followed by these bytes.
     */
    public Packet respond(RequestContext context, ResultCode rc, byte[] bytes) {
        byte[] data = ByteBuffer.allocate(4 + bytes.length).putShort((short)context.getResponseCmd())
                .putShort((short)rc.getValue()).put(bytes).array();
        return new Packet(data, data.length);
    }

    /**
     * Sends to the peer; its reply, if one comes, goes to handleResponse.
     */
    public void sendPacket(Packet packet) throws IOException {
        SdkConnection connection = peer.getAppConnection();
        connection.expect(packet.getCmd() + 1, reply -> handleResponse(reply, connection));
        packet.setExpectingResponse(true);
        connection.send(packet);
    }

    /**
     * A request laid out by the command's output format.
     */
    public Packet createRequest(int cmd, Object[] args) {
        return outputMatcher.buildPacket(cmd, args);
    }

    /**
     * Sends to the peer and waits for the reply, parsed by the command's input format; null when
     * none comes in time or it does not parse.
     */
    public AppContext sendAndWait(Packet packet) {
        try {
            Packet reply = peer.getAppConnection().request(packet, RESPONSE_TIMEOUT);
            return reply == null ? null : inputMatcher.parse(reply);
        } catch (IOException | FormatException e) {
            log.warn("Request 0x{} failed: {}", Integer.toHexString(packet.getCmd()), e.getMessage());
            return null;
        }
    }

    /**
     * Sends to the peer; its reply, parsed by the command's input format (null if it does not
     * parse or none comes in time), goes to the handler.
     */
    public void sendAsync(Packet packet, ResponseHandler handler) throws IOException {
        SdkConnection connection = peer.getAppConnection();
        int responseCmd = packet.getCmd() + 1;
        Consumer<Packet> waiter = reply -> {
            AppContext parsed = null;
            try {
                parsed = inputMatcher.parse(reply);
            } catch (FormatException e) {
                log.warn("Reply 0x{} does not parse: {}", Integer.toHexString(reply.getCmd()), e.getMessage());
            }
            handler.onResponse(parsed);
        };
        connection.expect(responseCmd, waiter);
        packet.setExpectingResponse(true);
        connection.send(packet);
        CompletableFuture.delayedExecutor(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS).execute(() -> {
            if (connection.cancel(responseCmd, waiter)) {
                handler.onResponse(null);
            }
        });
    }

    /**
     * Sends to the peer and waits for the reply: the result code it carries, FAIL for one that
     * carries none, or REQUEST_TIMEOUT.
     */
    public ResultCode sendWithResponse(Packet packet) {
        Packet reply;
        try {
            reply = peer.getAppConnection().request(packet, RESPONSE_TIMEOUT);
        } catch (IOException e) {
            return ResultCode.SEND_DATA_FAIL;
        }
        if (reply == null) {
            return ResultCode.REQUEST_TIMEOUT;
        }
        ResultCode rc = reply.getLength() < 4 ? null
                : ResultCode.getEC((short)(((reply.getData()[2] & 0xFF) << 8) | (reply.getData()[3] & 0xFF)));
        return rc == null ? ResultCode.FAIL : rc;
    }
}
