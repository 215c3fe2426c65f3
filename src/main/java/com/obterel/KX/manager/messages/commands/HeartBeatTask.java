package com.obterel.KX.manager.messages.commands;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Sends the owner's next heartbeat each time the timer runs it; a send that fails stops the
 * heartbeat.
 */
final class HeartBeatTask extends TimerTask
{
    final HeartBeatCommand owner;

    private int sequence = 0;

    HeartBeatTask(HeartBeatCommand owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        try
        {
            owner.sendHeartBeat(sequence++);
        }
        catch(IOException e)
        {
            owner.stop();
        }
    }
}
