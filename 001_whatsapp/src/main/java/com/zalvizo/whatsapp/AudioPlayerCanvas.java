package com.zalvizo.whatsapp;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays audio messages. Its screen is the MIDlet's audioFrm, whose Play and Back the MIDlet
 * handles; one player at a time is kept.
 */
class AudioPlayerCanvas
{

	private WhatsAppMidlet MIDlet;
	private Player player;

	public AudioPlayerCanvas(WhatsAppMidlet MIDlet)
	{
		this.MIDlet = MIDlet;
	}

	public Form getForm()
	{
		return MIDlet.audioFrm;
	}

	public void playMedia(InputStream is) throws IOException, MediaException
	{
		cleanUp();
		player = Manager.createPlayer(is, "audio/x-wav");
		player.realize();
		player.start();
	}

	public void cleanUp()
	{
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			player.close();
			player = null;
		}
	}

}
