/*
 * Handles command 0x0408, one chunk of a file upload to a FileReceiverDevice. The first chunk
 * creates a ReceiveFile from its data, stores it on the device and dispatches event 20486. Each
 * later chunk is written to that ReceiveFile and acknowledged. The last chunk dispatches event
 * 20487 and gets a SUCCESS reply. Chunks in between get no reply, and any failure is answered with
 * FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.PacketAttr;
import protocol.FileChunkTracker;
import packet.format.RequestCommand;
import transfer.FileReceiverDevice;
import com.obterel.KX.manager.main.ResultCode;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ReceiveFileCommand extends RequestCommand {
	// -------------------------------------------------------------------
	// Private Fields
	static final Logger logger = Log.getLogger(ReceiveFileCommand.class);

	// -------------------------------------------------------------------
	// Public Constants
	public static final int INCOMMAND_ID = 0x0408;
	static final PacketAttr chunkTracker = new FileChunkTracker();
	public static final String FMT_RECEIVE_FILE = chunkTracker.getSerializationFormat();

	// -------------------------------------------------------------------
	// Public Fields
	public int sequence;
	public byte[] data;

	public ReceiveFileCommand() {
		super(FMT_RECEIVE_FILE);
		this.setValidationRequired(false);
	}

	@Override
	public Packet handle(RequestContext context) {
		Connection conn = context.getConnectedDevice();
		if (conn instanceof FileReceiverDevice) {
			FileReceiverDevice rx = (FileReceiverDevice) conn;

			// Locking on the device keeps the create, write and last-chunk steps of concurrent
			// chunks for the same device from interleaving.
			synchronized (rx) {
				// A sequence marked first creates the ReceiveFile from that chunk's data. Its
				// contents are parsed by ReceiveFile.
				if (chunkTracker.isFirst(sequence)) {
					try {
						ReceiveFile receiveFile = new ReceiveFile(data, sequence);
						rx.setReceiveFile(receiveFile);
						rx.dispatch(20486, receiveFile);
						logger.debug("Begin to receive file {}, total length is {}", receiveFile.getOriginalPath(), receiveFile.getTotalLen());
					} catch (Exception e) {
						e.printStackTrace();
						return this.respond(context, ResultCode.FAIL);
					}
				} else {
					ReceiveFile receiveFile = rx.getReceiveFile();
					// A later chunk that arrives with no prior first chunk is rejected.
					if (receiveFile == null) {
						return this.respond(context, ResultCode.FAIL);
					}
					try {
						// Progress is logged for raw sequence values 1, 101, 201 and so on.
						if (((sequence - 1) % 100) == 0) {
							logger.debug("receive file intSequence = {}", sequence);
						}
						receiveFile.writeChunk(data, sequence);
						rx.acknowledge();
					} catch (Exception e) {
						e.printStackTrace();
						return this.respond(context, ResultCode.FAIL);
					}
				}
				// A chunk may be both first and last, in which case the file is created and
				// completed by the same packet.
				if (chunkTracker.isLast(sequence)) {
					logger.debug("Last packet received: sequence={} length={}", chunkTracker.getSequenceNumber(sequence), data.length);
					rx.dispatch(20487, rx.getReceiveFile());
					return this.respond(context, ResultCode.SUCCESS);
				} else {
					// Intermediate chunks are acknowledged through rx.acknowledge() rather than by
					// a response packet.
					return null;
				}
			}
		}
		return null;
	}
}
