/*
 * Runs a login request on a background thread and sends the user either to the chats list or back
 * to the setup form. start spawns a thread that executes run, which fetches the URL through
 * NetworkManager.getData using the MIDlet's forceWifi flag. The progress bar is set to 100 before
 * any alert is shown. When the reply contains pushname, the name is stored on the MIDlet and a
 * repeating refresh timer is started.
 */
package com.zalvizo.whatsapp;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.json.me.JSONException;
import org.json.me.JSONObject;

// thread to login for a number
class LoginManager implements Runnable
{
    private WhatsAppMidlet MIDlet;
    private String url;

    public LoginManager(WhatsAppMidlet MIDlet, String url)
    {
        super();
        this.MIDlet = MIDlet;
        this.url = url;
    }

    public void run()
    {
        String reply = null;
        try
        {
            // If the fetch throws, login ends here and the exception's message is shown over
            // setupFrm.
            reply = NetworkManager.getData(url, MIDlet.forceWifi);
        }
        catch(Exception ex)
        {
            MIDlet.progressBar.setValue(100);

            Alert errorAlert = new Alert("Login failed", ex.getMessage(), null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            MIDlet.display.setCurrent(errorAlert, MIDlet.setupFrm);

            return;
        }

        try
        {
            MIDlet.progressBar.setValue(100);
            // A null reply counts as a failure even though no exception was raised.
            if(reply == null)
            {
                Alert errorAlert = new Alert("Login failed", "Make sure you registered on the site and internet connection is active", null, AlertType.ERROR);
                errorAlert.setTimeout(Alert.FOREVER);
                MIDlet.display.setCurrent(errorAlert, MIDlet.setupFrm);

                return;
            }
            // If the reply has no "pushname", a JSONException is thrown and shown in an alert.
            JSONObject json = new JSONObject(reply);
            MIDlet.receiverName = json.getString("pushname");

            Alert alert = new Alert("Success", MIDlet.receiverName + " logged in successfully", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);

            // The success alert stays until the user dismisses it, and the display then moves to
            // chatsList.
            MIDlet.display.setCurrent(alert, MIDlet.chatsList);

            // Each successful login assigns a new Timer and task to the MIDlet; the task runs
            // immediately and then every 5000 ms.
            MIDlet.timer = new Timer();
            MIDlet.task = new MyTimerTask(MIDlet);

            MIDlet.timer.schedule(MIDlet.task, 0, 5000);

        }
        catch(JSONException ex)
        {
            ex.printStackTrace();

            Alert errorAlert = new Alert("Login failed", ex.getMessage(), null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            MIDlet.display.setCurrent(errorAlert, MIDlet.setupFrm);
        }
        catch(Exception ex)
        {
            // Exceptions other than JSON errors are only printed, so whatever screen is current
            // stays on display.
            ex.printStackTrace();
        }
    }

    public void start()
    {
        Thread t = new Thread(this);
        t.start();
    }
}; // end thread
