/*
 * Constructing the form opens the saved file, builds and starts a player on it, and puts the form
 * on the display, so a caller only needs to create it. After that, commandAction only reacts to
 * Back.
 */
package com.zalvizo.whatsapp;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Shows itself and plays the video message MIDlet.mediaFile from the phone's videos folder. Back
 * closes the player and returns to the screen it came from.
 */
class VideoForm extends Form implements CommandListener
{

	private WhatsAppMidlet MIDlet;
	private Displayable back;
	private Player player;
	private Command backCmd = new Command("Back", Command.BACK, 1);

	public VideoForm(String title, WhatsAppMidlet MIDlet, Displayable back)
	{
		super(title);
		this.MIDlet = MIDlet;
		this.back = back;
		addCommand(backCmd);
		setCommandListener(this);

		// Any failure while opening or starting the video is shown as text on the form, and the
		// form still appears.
		try {
			String url = System.getProperty("fileconn.dir.videos") + MIDlet.mediaFile;
			FileConnection filecon = (FileConnection) Connector.open(url, Connector.READ);
			player = Manager.createPlayer(filecon.openInputStream(), "video/3gpp");
			filecon.close();
			player.realize();

			VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
			// Without a VideoControl no picture item is added, but the player is still started.
			if (videoControl != null)
				append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			append(ex.toString());
		}

		MIDlet.display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == backCmd) {
			// player is null when creating it failed, so it is closed only if it exists.
			if (player != null)
				player.close();
			MIDlet.display.setCurrent(back);
		}
	}

}
