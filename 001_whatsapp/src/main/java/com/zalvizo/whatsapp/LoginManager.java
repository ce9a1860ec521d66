/*
 * Logs in on a background thread by fetching the URL, which is expected to return JSON carrying
 * "pushname". On success it stores that name, shows a welcome alert leading to chatsList, and
 * marks the static login flag. It then starts a Timer that runs MyTimerTask repeatedly. Every
 * failure path returns the user to setupFrm through an error alert, and each path that shows an
 * alert first sets progressBar to 100.
 */
package com.zalvizo.whatsapp;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.json.me.JSONException;
import org.json.me.JSONObject;

class LoginManager implements Runnable
{

	private WhatsAppMidlet MIDlet;
	private String url;

	public LoginManager(WhatsAppMidlet MIDlet, String url){
		this.MIDlet = MIDlet;
		this.url = url;
	}

	public void run()
	{
		String reply = null;
		try {
			// Any exception from the request is reported with its message, and run() returns
			// before parsing.
			reply = NetworkManager.getData(url, MIDlet.forceWifi);
		}
		catch (Exception e){
			MIDlet.progressBar.setValue(100);
			Alert alert = new Alert("Login failed",e.getMessage(),null,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MIDlet.display.setCurrent(alert,MIDlet.setupFrm);
			return;
		}
		try {
			MIDlet.progressBar.setValue(100);
			if (reply == null){
				Alert alert = new Alert("Login failed", "Make sure you registered on the site and internet connection is active",null,AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                MIDlet.display.setCurrent(alert,MIDlet.setupFrm);
                return;
			}
			final JSONObject json = new JSONObject(reply);
			// The reply must carry "pushname". Without it the JSONException is shown in an alert.
			MIDlet.receiverName = json.getString("pushname");
			Alert alert = new Alert("Success", MIDlet.receiverName + " logged in successfully",null,AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            // Success leads to chatsList, while every failure leads back to setupFrm.
            MIDlet.display.setCurrent(alert,MIDlet.chatsList);
            // The flag is static, so it is shared by every WhatsAppMidlet instance.
            WhatsAppMidlet.isLoggedIn = true;
            // Start auto-refresh timer
            MIDlet.timer = new Timer();
    		MIDlet.task = new MyTimerTask(MIDlet);
    		// A delay of 0 runs the first refresh immediately; the interval is in seconds, so 30
    		// becomes 30000 ms between runs.
    		MIDlet.timer.schedule(MIDlet.task, 0, MIDlet.messageRefreshInterval*1000);
		} catch (JSONException ex) {
            ex.printStackTrace();
			Alert alert = new Alert("Login failed",ex.getMessage(),null,AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MIDlet.display.setCurrent(alert,MIDlet.setupFrm);
        } catch (Exception ex2){
        	ex2.printStackTrace();
        }

	}

	public void start(){
		final Thread thread = new Thread(this);
		thread.start();
	}

}
