/*
 * Calls getSIF().sendAesKey for the holder once the 100 ms delay elapses. The holder goes to the
 * ScheduledTask constructor, and AesKeyChangedCommand passes the same object to findTask when it
 * checks for a pending update.
 */
package com.obterel.KX.manager.messages.commands;

import device.BiTReceiverHolder;
import util.ScheduledTask;

class AesKeyUpdateTask extends ScheduledTask {
    private final static long DELAY_MS = 100L;
    private final BiTReceiverHolder device;

    public AesKeyUpdateTask(BiTReceiverHolder device) {
        super(device, DELAY_MS);
        this.device = device;
        setRandomMax(0);
    }

    @Override
    public void run() {
        AesKeyChangedCommand.getSIF().sendAesKey(device);
    }

}
