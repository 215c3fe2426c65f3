/*
 * Maps command ids to handler classes and runs each incoming packet through its handler. A static
 * block registers the classes once, at class load, keyed by their INCOMMAND_ID. dispatch looks up
 * the packet's command, builds a new handler, lets it parse and handle the packet, and sends any
 * reply back on the same connection.
 */
package packet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.messages.commands.*;

import net.Packet;
import net.RequestContext;
import net.SdkConnection;

/**
 * The handler class of each command a device or SDK client may send, by its INCOMMAND_ID.
 */
public class CommandRegistry {
    private static final Logger log = Log.getLogger(CommandRegistry.class);

    /**
     * Written only while the class initialises and only read afterwards. A class whose id is
     * already present replaces the earlier one, because put overwrites.
     */
    private static final Map<Integer, Class<? extends CommandBase>> handlers = new HashMap<>();

    static {
        register(ExchangeVersionCommand.class, DeviceInfoCommand.class, DeviceInfoAltCommand.class,
                DeviceVersionCommand.class, HeartBeatCommand.class, HeartBeatFastCommand.class,
                EventCommand.class, MultiRedundancyCommand.class,
                LoginSessionCommand.class, LogoutCommand.class, LogoutExtCommand.class, KillSessionCommand.class,
                KillRxSessionsCommand.class, GetRxLoginUsersCommand.class, SessionFlagCommand.class,
                GetWorkspaceListCommand.class, DeviceDataSetCommand.class, DeviceMrWorkingModeCommand.class,
                MrConnectionStatusCommand.class,
                GetTargetListCommand.class, GetTxAesKeysCommand.class, GetVmcnListCommand.class,
                GetAvailPresetsCommand.class, GetRxListCommand.class, GetRxConnectionsCommand.class,
                GetRxConnectionsByTargetCommand.class, TargetActivesRequestCommand.class, DisconnectPresetCommand.class,
                ConnectionStartCommand.class, ConnectionStartHandlerCommand.class, ConnectionEndCommand.class,
                ConnectionEndReceivedCommand.class, GroupActionCommand.class, GetOtherDevicePropertiesCommand.class,
                IpAddressOperationCommand.class,
                AesKeyChangedCommand.class, DeviceConfigChangedCommand.class, DeviceDiStatusCommand.class,
                DeviceNetlinkCommand.class, DevicePowerSupplyCommand.class, RxEdidReportCommand.class,
                StreamStateCommand.class, StreamResolutionCommand.class, TxAlarmCommand.class,
                TxLocalPcChangedCommand.class, ReceiveFileCommand.class);
    }

    @SafeVarargs
    private static void register(Class<? extends CommandBase>... classes) {
        for (Class<? extends CommandBase> cls : classes) {
            try {
                // A class without a readable INCOMMAND_ID throws here, which fails the registry's
                // class initialisation, so no command at all can be dispatched.
                handlers.put(cls.getField("INCOMMAND_ID").getInt(null), cls);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(cls.getName() + " has no INCOMMAND_ID", e);
            }
        }
    }

    /**
     * A fresh handler parses and handles the packet; its reply, if any, is sent back.
     */
    public static void dispatch(SdkConnection connection, Packet packet) {
        Class<? extends CommandBase> cls = handlers.get(packet.getCmd());
        // Unknown commands are logged and dropped, and the sender gets no reply.
        if (cls == null) {
            log.info("Unknown command 0x{} from {}", Integer.toHexString(packet.getCmd()), connection.getRemoteAddr());
            return;
        }
        try {
            // A new instance is made for every packet because a handler keeps the parsed fields
            // and the request context in its own state. Each class therefore needs an accessible
            // no-argument constructor.
            Packet reply = cls.getDeclaredConstructor().newInstance().dispatch(new RequestContext(connection, packet));
            if (reply != null) {
                connection.send(reply);
            }
        } catch (IOException e) {
            log.warn("Reply to {} failed: {}", connection.getRemoteAddr(), e.getMessage());
        } catch (Exception e) {
            // Any other failure, from construction, parsing or handling, is logged and swallowed,
            // so one bad packet does not stop the connection's reader loop.
            log.warn("Command 0x" + Integer.toHexString(packet.getCmd()) + " failed", e);
        }
    }
}
