/*
 * Runs a HeartBeatTask for one HeartBeatCommand on a java.util.Timer thread named after the
 * owner's threadLabel.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Timer;

final class HeartBeatTimer
{
    private Timer timer;
    private final HeartBeatTask task;
    
    final HeartBeatCommand owner;

    HeartBeatTimer(HeartBeatCommand owner)
    {
        this.owner = owner;
        timer = null;
        task = new HeartBeatTask(this.owner);
    }

    public void start()
    {
        timer = new Timer("HeartBeat_Timer" + owner.threadLabel);
        // The first run is immediate, followed by fixed-delay runs every 2000 ms. Because a
        // TimerTask can be scheduled only once, each restart needs a new HeartBeatTimer.
        timer.schedule(task, 0L, 2000L);
    }

    public void stop()
    {
        if(timer != null)
            timer.cancel();
    }
}
