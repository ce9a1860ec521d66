/*
 * Uploads the finished recording on a background thread and reports the server's JSON verdict in
 * an alert over messagesList. start() spawns the thread, and run() first builds a multipart
 * request from the MIDlet's shared state (output buffer, selected chat, contentType, forceWifi).
 * It then sends the request through NetworkManager and parses the reply. Both phases set the
 * shared progressBar to 100, which ends ProgressUpdater's ticking once that value is no longer
 * below the bar's maximum.
 */
package com.zalvizo.whatsapp;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.json.me.JSONException;
import org.json.me.JSONObject;

class AudioManager implements Runnable
{

	private WhatsAppMidlet MIDlet;
	private String url;

	public AudioManager(WhatsAppMidlet MIDlet, String url){
		this.MIDlet = MIDlet;
		this.url = url;
	}

	public void run()
	{
		String reply = null;
		try {
			// The bytes are read once, here, so the recording must be complete in MIDlet.output
			// before start() is called.
			byte[] audioData = MIDlet.output.toByteArray();
			// Add form field values (receiver and sender numbers)
			final Hashtable params = new Hashtable();
			// The chat partner (selectedSender.sender) goes out as "receiver" and the MIDlet's own
			// receiver as "sender".
			params.put("receiver",MIDlet.selectedSender.sender);
			params.put("sender",MIDlet.receiver);

			// Timestamped file name for the uploaded recording
			final Calendar cal = Calendar.getInstance();
			// Dots in the number become underscores, so the extension's dot is the only one.
			// HOUR is on a 12-hour clock, and no field is zero-padded.
			final String audioFileName = "To_" + MIDlet.selectedSender.sender.replace('.', '_') + "_" + String.valueOf(cal.get(Calendar.YEAR))
													 + String.valueOf(cal.get(Calendar.MONTH) + 1) + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))
													 + String.valueOf(cal.get(Calendar.HOUR)) + String.valueOf(cal.get(Calendar.MINUTE))
													 + String.valueOf(cal.get(Calendar.SECOND)) + ".wav";
			// The data travels under form field "media" with the MIDlet's contentType rather than
			// a fixed audio type.
			final NetworkManager req = new NetworkManager(url,params,"media",audioFileName,MIDlet.contentType,audioData);
			byte[] response = req.send(MIDlet.forceWifi);
			// Decoded with the platform's default character encoding.
			reply = new String(response);
		}
		catch (Exception e){
			// Any failure while reading, naming or sending lands here; returning skips the JSON
			// phase, and e.getMessage() may be null.
			MIDlet.progressBar.setValue(100);
			Alert alert = new Alert("Upload failed",e.getMessage(),null,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MIDlet.display.setCurrent(alert,MIDlet.messagesList);
			return;
		}
		try {
			MIDlet.progressBar.setValue(100);

			if (reply == null){
				Alert alert = new Alert("Upload failed", "Make sure your internet connection is active",null,AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                MIDlet.display.setCurrent(alert,MIDlet.messagesList);
                return;
			}
			// The reply must be a JSON object with string fields statusCode and statusDesc; a
			// missing key throws the JSONException handled below.
			final JSONObject json = new JSONObject(reply);
			String statusCode = json.getString("statusCode");
			String statusDesc = json.getString("statusDesc");
			Alert alert;
			// Compared as text, so only exactly "000" counts as success; "0" or "001" both show
			// statusDesc as an error.
			if (statusCode.equals("000"))
                alert = new Alert("Success", statusDesc,null,AlertType.INFO);
            else
                alert = new Alert("Error", statusDesc,null,AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            MIDlet.display.setCurrent(alert,MIDlet.messagesList);

		} catch (JSONException ex) {
            ex.printStackTrace();
			Alert alert = new Alert("Upload failed",ex.getMessage(),null,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MIDlet.display.setCurrent(alert,MIDlet.messagesList);
        } catch (Exception ex2){
        	ex2.printStackTrace();
        }

	}

	public void start(){
		final Thread thread = new Thread(this);
		thread.start();
	}

}
