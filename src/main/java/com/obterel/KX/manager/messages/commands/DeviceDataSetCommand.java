/*
 * Receives multi-part device data (message 0x338) and reassembles it on the connected device. The
 * sequence number drives the flow: part 0 starts a buffer from its payload, later parts are
 * appended, and a part with the high bit set completes the transfer. Non-screenshot data needs a
 * session with a logged-in user both at the start and at completion. Each accepted part is
 * answered with a SUCCESS packet.
 */
package com.obterel.KX.manager.messages.commands;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ResultCode;

import device.Device;
import net.Packet;
import net.RequestContext;
import net.SdkConnection;
import packet.format.RequestCommand;
import user.User;

public class DeviceDataSetCommand extends RequestCommand {

	private static final Logger log = Log.getLogger(DeviceDataSetCommand.class);

	public static final int INCOMMAND_ID = 0x338;

	public static final String FMT_DEVICE_DATA_SET = "S32<sessionId>I2<sequence>B2<data>";

	public static final int TYPE_screenShot = 0x10;

	public String sessionId;

	public short sequence;

	public byte[] data;


	public DeviceDataSetCommand() {
		super(FMT_DEVICE_DATA_SET);
	}


	@Override
	public Packet handle(RequestContext requestContext) {

		Device device = (Device) requestContext.getConnectedDevice();

		if (device == null) {

			try {
				System.err.printf("CmdDeviceDataSet_338: device is already disconnected: cmd=0x%04X\r\n", requestContext.getResponseCmd());
			}
			catch (Exception e1) {
			}

			return null;
		}


		// sequence 0 starts a new transfer; the high bit marks the last part
		if ((sequence & 0x7FFF) == 0) {
			// The first 4 bytes are skipped and the next byte gives the data type, so a first part
			// needs at least 5 bytes; 5 bytes give a one-byte payload holding only the type.
			if (data == null || data.length <= 4) {

				return new Packet(requestContext.getRawPacket(), ResultCode.FAIL.getValue());
			}

			byte[] inData = new byte[data.length - 4];
			System.arraycopy(data, 4, inData, 0, inData.length);

			// startData is called with null before the type checks and with the payload only after
			// they pass.
			device.startData(null);
			byte type = inData[0];

			if (type != TYPE_screenShot) {

				try {
					System.err.printf("CmdDeviceDataSet_338 First Package: type=0x%04X;\r\n", type);
				}
				catch (Exception e) {
				}

				if (requestContext.getSession() == null) {

					try {
						System.err.printf("CmdDeviceDataSet_338 First Package: type=0x%04X; session is not existing: cmd=0x%04X\r\n", type, requestContext.getResponseCmd());
					}
					catch (Exception e1) {
					}

					return null;

				}
				else {

					User user = requestContext.getSession().getLoginUser();

					if (user == null) {

						return new Packet(requestContext.getRawPacket(), ResultCode.USER_NOT_EXIST.getValue());

					}
				}
			}

			device.startData(inData);

		}
		else {

			device.appendData(sequence, data);

		}

		// One part can both start and finish a transfer: sequence 0x8000 runs the start branch and
		// then completes. The type checked here is read back from the device, not taken from this
		// part.
		if ((sequence & 0x8000) != 0) {

			SdkConnection conn = requestContext.getConnection();

			EndPoint ep = conn.getEndPoint();

			User user = null;

			if (device.getDataType() != TYPE_screenShot) {

				if (requestContext.getSession() == null) {
					return null;
				}

				user = requestContext.getSession().getLoginUser();

				if (user == null) {

					return new Packet(requestContext.getRawPacket(), ResultCode.USER_NOT_EXIST.getValue());
				}
			}


			device.completeData(user, ep.getLocalPort(), ep.getRemoteAddr(), ep.getRemotePort());

		}

		return new Packet(requestContext.getRawPacket(), ResultCode.SUCCESS.getValue());

	}

}
