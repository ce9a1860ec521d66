/*
 * Captures a JPEG snapshot from the MIDlet's videoControl and uploads it on a background thread,
 * then alerts the outcome over messagesList. The flow mirrors the audio upload: form fields and a
 * timestamped name are built from the selected chat, and NetworkManager sends the image under
 * field "media". The JSON reply's statusCode decides between a success and an error alert. The
 * shared progressBar is set to 100 on every path that reaches an alert.
 */
package com.zalvizo.whatsapp;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.json.me.JSONObject;

class CameraManager implements Runnable
{

	private WhatsAppMidlet MIDlet;
	private String url;

	public CameraManager(WhatsAppMidlet MIDlet, String url){
		this.MIDlet = MIDlet;
		this.url = url;
	}

	public void run()
	{
		String reply = null;
		try {
			// The snapshot is asked for as JPEG, the type the upload declares.
			byte[] imageData = MIDlet.videoControl.getSnapshot("encoding=jpeg");
			// Add form field values (receiver and sender numbers)
			final Hashtable params = new Hashtable();
			// The chat partner is sent as "receiver" and the MIDlet's receiver as "sender".
			params.put("receiver",MIDlet.selectedSender.sender);
			params.put("sender",MIDlet.receiver);

			// Timestamped file name for the uploaded snapshot
			final Calendar cal = Calendar.getInstance();
			// Dots in the number become underscores, leaving ".jpg" as the only dot.
			// HOUR is 12-hour, and nothing is padded.
			final String imageFileName = "To_" + MIDlet.selectedSender.sender.replace('.', '_') + "_" + String.valueOf(cal.get(Calendar.YEAR))
													 + String.valueOf(cal.get(Calendar.MONTH) + 1) + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))
													 + String.valueOf(cal.get(Calendar.HOUR)) + String.valueOf(cal.get(Calendar.MINUTE))
													 + String.valueOf(cal.get(Calendar.SECOND)) + ".jpg";
			// Unlike the audio upload, the content type is fixed here to match the requested
			// encoding.
			final NetworkManager req = new NetworkManager(url,params,"media",imageFileName,"image/jpeg",imageData);
			byte[] response = req.send(MIDlet.forceWifi);
			reply = new String(response);
		}
		catch (Exception e){
			// Capture, naming and network errors all end here, and the parse phase is skipped.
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
			// Expects string fields statusCode and statusDesc; "000" alone means success.
			final JSONObject json = new JSONObject(reply);
			String statusCode = json.getString("statusCode");
			String statusDesc = json.getString("statusDesc");
			Alert alert;
			if (statusCode.equals("000"))
                alert = new Alert("Success", statusDesc,null,AlertType.INFO);
            else
                alert = new Alert("Error", statusDesc,null,AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            MIDlet.display.setCurrent(alert,MIDlet.messagesList);

		} catch (Exception ex2){
        	ex2.printStackTrace();
        	Alert alert = new Alert("Upload failed", ex2.toString(),null,AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            MIDlet.display.setCurrent(alert,MIDlet.messagesList);
        }

	}

	public void start(){
		final Thread thread = new Thread(this);
		thread.start();
	}

}
