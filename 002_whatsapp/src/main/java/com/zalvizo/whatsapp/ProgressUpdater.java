/*
 * On its own thread, increases the MIDlet's progress bar by one each second until the bar reaches
 * its maximum value.
 */
package com.zalvizo.whatsapp;

// run to create a timer event for progress
class ProgressUpdater implements Runnable
{
    private WhatsAppMidlet MIDlet;

    public ProgressUpdater(WhatsAppMidlet MIDlet)
    {
        super();
        this.MIDlet = MIDlet;
    }

    public void run()
    {
        try
        {
            while(MIDlet.progressBar.getValue() < MIDlet.progressBar.getMaxValue())
            {
                Thread.sleep(1000);
                MIDlet.progressBar.setValue(MIDlet.progressBar.getValue() + 1);

                // An increment that lands exactly on 99 counts as a timeout: the alert is shown
                // and the loop stops. If another thread sets the value to 100 first, the equality
                // never holds and no timeout alert is shown.
                if(MIDlet.progressBar.getValue() == 99)
                {
                    MIDlet.showAlert("Your request got timed out", true, MIDlet.setupFrm);
                    break;
                }
            }
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    public void start()
    {
        Thread t = new Thread(this);
        t.start();
    }
}; // end thread
