/*
 * Fetches an image from a URL on a background thread, decodes it, and hands it to the MIDlet for
 * display. On success the decoded Image and its raw bytes are stored on the MIDlet before
 * showImage is called with imageName. Any failure is written as text into imageFrm instead.
 */
package com.zalvizo.whatsapp;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class Download implements Runnable
{

	private String url;
	private WhatsAppMidlet MIDlet;
	private String imageName=null;
	private boolean downloadSuccess=false;

	public Download(String url, WhatsAppMidlet MIDlet, String imageName)
	{
		this.url = url;
		this.MIDlet = MIDlet;
		this.imageName = imageName;
	}

	public void run()
	{
		try
		{
			getImage(url);
		}
		catch (Exception e)
		{
			System.err.println("Msg: " + e.toString());
			MIDlet.progressBar.setValue(100);
			MIDlet.display.setCurrent(MIDlet.imageFrm);
			// The form is cleared first, so only the error text remains on it.
			MIDlet.imageFrm.deleteAll();
			MIDlet.imageFrm.append(e.toString());
		}
	}

	/**
	 * Any exception from starting the thread is ignored, so no error reaches the caller.
	 */
	public void start()
	{
		final Thread thread = new Thread(this);
		try
		{
			thread.start();
		}
		catch (Exception e)
		{
		}
	}
	private void getImage(String url) throws IOException{
		byte[] imageData = NetworkManager.getBinaryData(url,MIDlet.forceWifi);
        MIDlet.progressBar.setValue(100);
		// Undecodable bytes make createImage throw IllegalArgumentException, which run() catches
		// and shows on imageFrm.
		Image im = Image.createImage(imageData,0,imageData.length);
        if (im == null)
            MIDlet.showImage(false, null);
        else {
        	// Both fields are set before showImage so it can read them.
        	MIDlet.image = im;
        	MIDlet.imageData = imageData;
			MIDlet.showImage(true, imageName);
		}
	}
}
