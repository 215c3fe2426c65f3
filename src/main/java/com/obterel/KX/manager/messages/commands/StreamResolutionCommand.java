/*
 * Handles command 0x14A from a receiver holder, carrying a stream type, a state and a 4-byte
 * resolution. States 0 and 1 update the holder's stream state, scheduling a delayed
 * StreamStateUpdateTask when the state changes, and then record the resolution. State 2 only
 * records the resolution, and any other state is ignored. A recorded resolution that differs from
 * the stored one is sent at once via getSIF().sendResolution.
 */
package com.obterel.KX.manager.messages.commands;

import device.BiTReceiverHolder;
import net.Connection;
import net.Packet;
import net.RequestContext;
import packet.format.RequestCommand;
import util.ScheduledTask;

public class StreamResolutionCommand extends RequestCommand {

	public final static int INCOMMAND_ID = 0x14A;

	public byte streamType;
	public byte state;
	public int resolution;
	public byte[] reserved1;

	public final static String FMT_TX_STREAM_WITH_RESOLUTION = "D1<streamType>D1<state>I4<resolution>D8<reserved1>";

	public StreamResolutionCommand() {
		super(FMT_TX_STREAM_WITH_RESOLUTION);
		setValidationRequired(false);
	}

	@Override
	public Packet handle(RequestContext context) {
		Connection c = context.getConnectedDevice();
		if (c != null && c instanceof BiTReceiverHolder) {
			BiTReceiverHolder tx = (BiTReceiverHolder) c;

			if (tx != null) {
				// State 2 is handled here without touching the stream state. Every other value
				// outside 0 and 1 just returns.
				if (state != 0 && state != 1) {
					if (state == 2) {
						// resolution changed state
						if (streamType == 0x02) {
							if (resolution != tx.getStreamResolution1()) {
								tx.setStreamResolution1(resolution);
								getSIF().sendResolution(tx);
							}
						} else if (streamType == 0x20) {
							if (resolution != tx.getStreamResolution2()) {
								tx.setStreamResolution2(resolution);
								getSIF().sendResolution(tx);
							}
						}
					}
					return null;
				}
				StreamStateChange change = new StreamStateChange(tx, streamType, state);
				if (change.isChanged()) {
					tx.getStreamStates().setState(streamType, state);
					// The check and the scheduling run under the ScheduledTask.class lock, which
					// the other handlers here that schedule update tasks also use.
					synchronized (ScheduledTask.class) {
						if (ScheduledTask.findTask(tx, StreamStateUpdateTask.class) == null) {
							(new StreamStateUpdateTask(change)).schedule();
						}
					}
				}
				// This runs after the state update, so a state 0 or 1 message can both change the
				// stream state and send a new resolution.
				if(streamType == 0x02)
				{
					if(resolution != tx.getStreamResolution1()) {
						tx.setStreamResolution1(resolution);
						getSIF().sendResolution(tx);
					}
				}
				else if(streamType == 0x20)
				{
					if(resolution != tx.getStreamResolution2()) {
						tx.setStreamResolution2(resolution);
						getSIF().sendResolution(tx);
					}
				}
			}
		}
		return null;
	}

}
