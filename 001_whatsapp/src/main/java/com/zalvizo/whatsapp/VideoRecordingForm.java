/*
 * The form moves through three commands in turn: Record starts writing into the in-memory stream,
 * Stop finishes the recording there, and Send uploads those bytes. The camera player is created in
 * the constructor and stays open through all three steps. It is closed either by Back or by run
 * after the upload.
 */
package com.zalvizo.whatsapp;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.json.me.JSONObject;

/**
 * Shows itself with the camera's viewfinder, records a video message and uploads it to the
 * selected chat on its own thread, then reports the server's status in an alert over back. Back
 * closes the camera and returns there.
 */
class VideoRecordingForm extends Form implements CommandListener, Runnable
{

	private WhatsAppMidlet MIDlet;
	private Displayable back;
	private Player player;
	private RecordControl recordControl;
	/**
	 * Collects the recorded video; these bytes become the file part of the upload.
	 */
	private ByteArrayOutputStream output = new ByteArrayOutputStream();

	private Command recordCmd = new Command("Record", Command.SCREEN, 0);
	private Command stopCmd = new Command("Stop", Command.SCREEN, 0);
	private Command sendCmd = new Command("Send", Command.SCREEN, 1);
	private Command backCmd = new Command("Back", Command.BACK, 1);

	public VideoRecordingForm(String title, WhatsAppMidlet MIDlet, Displayable back)
	{
		super(title);
		this.MIDlet = MIDlet;
		this.back = back;
		addCommand(recordCmd);
		addCommand(backCmd);
		setCommandListener(this);

		try {
			player = Manager.createPlayer("capture://video");
			player.realize();

			VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
			append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			recordControl = (RecordControl) player.getControl("RecordControl");
			recordControl.setRecordStream(output);
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			append(ex.toString());
		}

		MIDlet.display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Each step replaces its own command with the next one, so only Record, then Stop, then
		// Send is offered.
		if (c == recordCmd) {
			recordControl.startRecord();
			removeCommand(recordCmd);
			addCommand(stopCmd);
		} else if (c == stopCmd) {
			try {
				recordControl.stopRecord();
				// commit ends the recording and finishes writing it to output. A failure here is
				// shown on the form, and Send is still offered.
				recordControl.commit();
			} catch (Exception ex) {
				append(ex.toString());
			}
			removeCommand(stopCmd);
			addCommand(sendCmd);
		} else if (c == sendCmd) {
			ProgressUpdater progressUpdater = new ProgressUpdater(MIDlet);
			progressUpdater.start();
			// The upload runs on its own thread, so commandAction returns at once while
			// ProgressUpdater runs beside it.
			new Thread(this).start();
		} else if (c == backCmd) {
			player.close();
			MIDlet.display.setCurrent(back);
		}
	}

	public void run()
	{
		Alert alert;
		try {
			Hashtable params = new Hashtable();
			params.put("receiver", MIDlet.selectedSender.sender);
			params.put("sender", MIDlet.receiver);
			String videoFileName = "To_" + MIDlet.selectedSender.sender.replace('.', '_') + "_" + System.currentTimeMillis() + ".3gp";

			NetworkManager req = new NetworkManager(MIDlet.baseUrl + "/api/upload/", params, "media", videoFileName, player.getContentType(), output.toByteArray());
			JSONObject json = new JSONObject(new String(req.send(MIDlet.forceWifi)));
			// Only statusCode "000" counts as success, and statusDesc is shown either way. Any
			// exception, including a body that is not JSON, ends in the Upload failed alert.
			if (json.getString("statusCode").equals("000"))
				alert = new Alert("Success", json.getString("statusDesc"), null, AlertType.INFO);
			else
				alert = new Alert("Error", json.getString("statusDesc"), null, AlertType.ERROR);
		} catch (Exception e) {
			alert = new Alert("Upload failed", e.getMessage(), null, AlertType.ERROR);
		}
		// Whatever the outcome, the progress bar is set to 100 and the camera is closed before the
		// alert appears.
		MIDlet.progressBar.setValue(100);
		player.close();
		alert.setTimeout(Alert.FOREVER);
		MIDlet.display.setCurrent(alert, back);
	}

}
