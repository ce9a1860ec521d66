/*
 * Drives the MIDlet's shared progressBar one step per second and raises a timeout alert, returning
 * to setupFrm, at 99. It stops early once the value is no longer below the bar's maximum.
 */
package com.zalvizo.whatsapp;

class ProgressUpdater implements Runnable
{

	private WhatsAppMidlet MIDlet;

	public ProgressUpdater(WhatsAppMidlet MIDlet){
		this.MIDlet = MIDlet;
		// Because this zeroes the shared bar, it must be constructed before the worker thread can
		// set 100.
		this.MIDlet.progressBar.setValue(0);
		this.MIDlet.display.setCurrent(this.MIDlet.progressFrm);
	}

	public void run()
	{
		try {
		  for (;;)
		  {
		    if (MIDlet.progressBar.getValue() < MIDlet.progressBar.getMaxValue())
		    {

		    	Thread.sleep(1000);
		        MIDlet.progressBar.setValue(MIDlet.progressBar.getValue()+1);
		        if (MIDlet.progressBar.getValue() == 99){
		        	MIDlet.showAlert("Your request got timed out",true,MIDlet.setupFrm);
		        	break;
				}
		    }
		    else{
		    	break;
		    }
		  }
		} catch (InterruptedException ex) {
            ex.printStackTrace();
        }
	}

	public void start(){
		final Thread thread = new Thread(this);
		thread.start();
	}

}
