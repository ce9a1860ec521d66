/*
 * A periodic task that refreshes the chats and, only while messagesList is the current screen,
 * also refreshes the messages.
 */
package com.zalvizo.whatsapp;

import java.util.TimerTask;

// run every 5 sec to refresh chats and messages
class MyTimerTask extends TimerTask
{
    private WhatsAppMidlet MIDlet;

    public MyTimerTask(WhatsAppMidlet MIDlet)
    {
        this.MIDlet = MIDlet;
    }

    // timer thread
    public final void run()
    {
        // A static flag on WhatsAppMidlet skips this tick while an earlier refresh is still marked
        // as running. The flag is cleared even when a refresh throws an Exception, because the
        // catch swallows it.
        if(WhatsAppMidlet.isTimerTaskRunning == false)
        {
            WhatsAppMidlet.isTimerTaskRunning = true;
            try
            {
                MIDlet.refreshChats();

                if(MIDlet.display.getCurrent() == MIDlet.messagesList)
                    MIDlet.refreshMessages();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            WhatsAppMidlet.isTimerTaskRunning = false;
        }
    }
} // end timer task
