/*
 * After a 100 ms delay, sends a stream state change via getSIF().sendStreamState. The holder,
 * stream type and new state come from the StreamStateChange the task was built with.
 */
package com.obterel.KX.manager.messages.commands;

import util.ScheduledTask;

class StreamStateUpdateTask extends ScheduledTask {
    private final static long DELAY_MS = 100L;
    private final StreamStateChange change;

    public StreamStateUpdateTask(StreamStateChange change) {
        super(change, DELAY_MS);
        this.change = change;
        setRandomMax(0);
    }

    @Override
    public void run() {
        StreamStateCommand.getSIF().sendStreamState(change._tx, change._streamType, change._state);
    }

}
