/*
 * Handles the version exchange (inbound 0x0200) sent over a new connection. The parsed
 * VersionParam picks or registers a Device, which is bound to the connection and refreshed. When
 * the request expects one, a 0x0201 reply built from the manager's own VersionInfo is sent on the
 * connection. While the manager is uninitialized and the device factory is still loading, the
 * connection is blocked and nothing is answered. Subclasses supply their own formats and parameter
 * class through the four-argument constructor.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import util.HexCodec;
import device.Device;
import device.DeviceFactory;
import device.MrDevice;
import device.VersionParam;
import login.LoginOptions;
import model.VersionInfo;
import net.Packet;
import net.Peer;
import net.RequestContext;
import net.SdkConnection;
import packet.CommandBase;
import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;

/**
 * 
 * <p>
 * 功能描述：Server接收到INCMD_EXCHANGE_VERSION 0x0200以後
 * 應答OUTCMD_EXCHANGE_VERSION 0x0201
 * </p>
 * 
 */
public class ExchangeVersionCommand extends CommandBase {
	public static final int INCOMMAND_ID = 0x0200;
	private static final Logger log = Log.getLogger(ExchangeVersionCommand.class);
	
	public static final String FMT_VERSION_4COM = 
			"I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>";
	/**
	 * Request layout used by the default constructor: the four-command prefix plus a trailing
	 * I4<st200> field, parsed into VersionParam.
	 */
	private static final String FMT_VERSION_ST200 = 
			FMT_VERSION_4COM + "I4<st200>";
	public static final String FMT_VERSION_RESP = 
			"R2<rc>I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I2<port>D1<mode>D1<status>D8<peerId>D4<peerIpAddr>I2<peerPort>D8<primaryId>D4<primaryIpAddr>S32<groupId>";
	
	public ExchangeVersionCommand() {
		this(null);
	}

	public ExchangeVersionCommand(Peer peer) {
		this(FMT_VERSION_ST200, VersionParam.class, FMT_VERSION_RESP, peer);
	}
	
	public ExchangeVersionCommand(String inParams, Class<?> inClass, String outParams, Peer peer) {
		super(inParams, inClass, outParams, peer);
		
		setValidationRequired(false);
	}
	
	@Override
	protected int getCommandId() {
		return INCOMMAND_ID;
	}

	@Override
	public Packet handle(RequestContext request) {
		VersionParam param = (VersionParam) getInParam();
		// clear flag bit 0x80 of the device type
		if ((param.devType & 0x80) != 0)
			param.devType &= ~0x80;
		
		try {
			SdkConnection connection = request.getConnection();
			DeviceFactory factory = ManagerFacade.getDeviceFactory();
			// Blocking happens only when both conditions hold. An uninitialized manager whose
			// factory is not loading still goes on to set up the device.
			if (!ManagerFacade.isInitialized()) {
				if (factory.isLoading()) {
					connection.setBlocked(true);
					return null;
				}
			}
			// Keep-alive is set before the device lookup, so it applies even when no device is
			// found.
			connection.setKeepAlive(ManagerFacade.getConfig().getDeviceNetIdleTime(), ManagerFacade.getConfig().getRetryBeforeClose());
			boolean fromSdk = connection.isFromSdk();
			// SDK connections only look up an existing device by the hex form of devId and may get
			// null. Other connections register the device with a Peer wrapping this connection.
			Device dev = fromSdk ? factory.getDevice(HexCodec.toHex(param.devId)) 
					:  factory.register(param, new Peer(connection));
			if (dev != null) {
				connection.setConnectedDevice(dev);
				dev.refresh();
				// The reply is sent directly on the connection, not returned, and only when the
				// raw packet expects one. For non-SDK peers the heartbeat starts afterwards either
				// way.
				if (request.getRawPacket().isExpectingResponse())
					sendVersionResponse(dev, connection);
				
				if (!fromSdk)
					dev.startHeartbeat(268);
			}
		} catch (ResultException e) {
			log.debug("Exchange version failed");
			// A ResultException from lookup or registration is the only case that returns a
			// packet, carrying FAIL. An IOException while sending is printed and the handler
			// returns null.
			return new Packet(request.getRawPacket(), ResultCode.FAIL.getValue());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 发送收到版本信息应答
	 * 
	 * @param dev
	 * @param connection
	 * @throws IOException
	 */
	public void sendVersionResponse(Device dev, SdkConnection connection) throws IOException {
		// Starts from the manager's VersionInfo for the local address the device reached, then ORs
		// flag bits into devType. Manager mode 1 adds 4. An MrDevice that needs no login adds
		// 0x01, as does one that already holds a session when fast login is on. For example, a
		// built devType of 0 with mode 1 and a no-login Rx becomes 0x05.
		VersionInfo outParam = ManagerFacade.buildVersionInfo(connection.getLocalAddr());
		if (ManagerFacade.getManagerMode() == 1)
			outParam.devType |= 4;
		if (dev instanceof MrDevice) {
			MrDevice rx = (MrDevice)dev;
			if (!rx.isLoginRequired())
				outParam.devType |= 0x01;	//server-Rx, do NOT require login
			else if (LoginOptions.isFastLogin() && rx.getSessionId() != null)
				outParam.devType |= 0x01;	//server-Rx, has login
		}
		//Clear the peer IP for unmanaged devices
		if (!dev.isManaged())
			Arrays.fill(outParam.peerIpAddr, (byte)0);
		// peerPort is overwritten with the configured device interface port. The short cast keeps
		// the low 16 bits, so ports above 32767 read as negative shorts.
		outParam.peerPort = (short)ManagerFacade.getConfig().getDeviceInterfacePort();
		// The reply uses the fixed command ID 0x0201 and carries SUCCESS followed by the
		// VersionInfo.
		connection.send(
				getOutputMatcher().buildPacket(0x0201,
						new Object[] { ResultCode.SUCCESS.getValue(), outParam }));
	}
}
