/*
 * Delayed task that, 50 ms after it is scheduled for a receiver, posts internal message 352
 * carrying that receiver to the manager's message queue.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ManagerFacade;
import device.MrDevice;
import internal.InternalMessage;
import net.SdkConnection;
import util.ScheduledTask;

class SwitchedPcNotifyTask extends ScheduledTask
{
    private final static long DELAY_MS = 50L; // 50ms
    
    private final int  action;
    private final MrDevice device;
    
    public SwitchedPcNotifyTask(MrDevice d, SdkConnection peerConn, int act)
    {
        // The device is also handed to ScheduledTask along with the delay, and the random maximum
        // is set to 0.
        super(d, DELAY_MS);
        device = d;
        action = act;
        setRandomMax(0);
    }
    
    @Override public void run()
    {
        // An exception while posting is printed, and the message is then not delivered.
        try
        {
            ManagerFacade.getMessageQueue().post(
                new InternalMessage(352, device));
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }
}
