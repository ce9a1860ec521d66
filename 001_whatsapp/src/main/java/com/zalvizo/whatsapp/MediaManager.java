/*
 * Downloads the MIDlet's current mediaFile of a given type from baseUrl on a background thread,
 * then plays or displays it. A download failure shows an alert over messagesList and stops there.
 */
package com.zalvizo.whatsapp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class MediaManager implements Runnable
{

	private WhatsAppMidlet MIDlet;
	private String mediaType;

	public MediaManager(WhatsAppMidlet MIDlet, String mediaType){
		this.MIDlet = MIDlet;
		this.mediaType = mediaType;
	}

	public void run()
	{
		try {
			NetworkManager.downloadData(MIDlet.mediaFile,mediaType,MIDlet.baseUrl, MIDlet.forceWifi);
		}
		catch (Exception e){
			MIDlet.progressBar.setValue(100);
			Alert alert = new Alert("Media download failed",e.toString(),null,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
            MIDlet.display.setCurrent(alert,MIDlet.messagesList);
            return;
		}
		try {
			MIDlet.progressBar.setValue(100);
			// The match is exact and case-sensitive; any other value, such as "Audio", only resets
			// the bar.
			if (mediaType.equals("audio"))
				MIDlet.playAudioMessage();
			else if (mediaType.equals("video"))
				MIDlet.playVideoMessage();
			else if (mediaType.equals("image"))
				MIDlet.displayImage();

		} catch (Exception ex2){
        	ex2.printStackTrace();
        }

	}

	public void start(){
		final Thread thread = new Thread(this);
		thread.start();
	}

}
