/*
 * Checks the Setup form before any login succeeds: its defaults, the refusal of each bad field,
 * logins that fail on an unknown number, a non-JSON page or a down server, cancelling and timing
 * out the progress screens, and Exit. The tests run in name order on one started phone and share
 * its form. Each test leaves the form showing, and later tests rely on fields typed earlier, such
 * as Alice's number.
 */
package com.zalvizo.whatsapp;

import static com.zalvizo.whatsapp.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Part 001 before login: the Setup form, its checks, failed logins, the progress screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    static String field(int index) {
        // Reads a Setup form item by position; only positions 1 to 5 are read here, as text
        // fields.
        return ((TextField) app.setupFrm.get(index)).getString();
    }

    @Test
    public void a_startShowsSetupWithDefaults() {
        shows(app.setupFrm);
        assertEquals("", field(1));
        assertEquals("http://server.example", field(2));
        assertEquals("5", field(3));
        assertEquals("50", field(4));
        assertEquals("N", field(5));
    }

    void refused(String label, String value, String message) throws Exception {
        // Remembers the field's text and restores it at the end, so each later check fails only on
        // its own field.
        String before = textField(label).getString();
        type(label, value);
        press("Next");
        assertEquals("Status: " + message, alert());
        press("OK");
        shows(app.setupFrm);
        type(label, before);
    }

    @Test
    public void b_setupChecksEachField() throws Exception {
        // A valid number first, so the later refusals are not caught first by an empty Mobile
        // field.
        type("Mobile", ALICE);
        refused("Mobile", "", "Please enter mobile number starting with country code");
        refused("Server", " ", "Please enter server URL starting with http://");
        refused("Message refresh interval (seconds)", "3", "Please enter a value of 5 seconds or more for message refresh interval");
        refused("Notification volume (0 to 100)", "150", "Please enter a value between 0 and 100 for notification sound volume");
        refused("Force WiFi for Blackberry (Y/N)", "X", "Please enter 'Y' or 'N' for Force WiFi option");
        // A non-number in the interval field shows the raw NumberFormatException text, not a range
        // message.
        refused("Message refresh interval (seconds)", "-", "java.lang.NumberFormatException: For input string: \"-\"");
    }

    @Test
    public void c_unknownNumberWrongOrDownServerFailsLogin() throws Exception {
        type("Mobile", "447700900999");
        type("Server", url());
        press("Next");
        assertEquals("Login failed: Make sure you registered on the site and internet connection is active", alert());
        press("OK");
        shows(app.setupFrm);

        type("Server", pageUrl());
        press("Next");
        assertTrue(alert().startsWith("Login failed: A JSONObject text must begin with '{'"));
        press("OK");
        shows(app.setupFrm);

        // The form keeps this down server until the next test types over it.
        type("Server", downUrl());
        press("Next");
        assertTrue(alert().startsWith("Login failed: Unexpected end of file"));
        press("OK");
        shows(app.setupFrm);
    }

    @Test
    public void d_cancelOrTimeoutReturnsToSetup() throws Exception {
        // A server that never answers keeps the progress form up until Cancel.
        type("Server", hangingUrl());
        press("Next");
        shows(app.progressFrm);
        press("Cancel");
        shows(app.setupFrm);

        press("Next");
        // Waits, then forces the gauge to 97, which the app reports as a timeout in a Status
        // alert.
        Thread.sleep(1500);
        app.progressBar.setValue(97);
        assertEquals("Status: Your request got timed out", alert());
        press("OK");
        shows(app.setupFrm);
    }

    @Test
    public void e_progressCanvasBackAndTimeout() throws Exception {
        // The Setup form is passed as the screen that Back and the timeout return to.
        ProgressCanvas progress = new ProgressCanvas(app, app.setupFrm, "Wait", "Sending");
        display.setCurrent(progress.getForm());
        shows(progress.getForm());
        press("Back");
        shows(app.setupFrm);

        display.setCurrent(progress.getForm());
        shows(progress.getForm());
        ((javax.microedition.lcdui.Gauge) progress.getForm().get(0)).setValue(97);
        // Unlike the login progress screen, this one titles its timeout alert Error.
        progress.start();
        assertEquals("Error: Your request got timed out", alert());
        press("OK");
        shows(app.setupFrm);
    }

    @Test
    public void f_exitOnSetupEndsTheMidlet() throws Exception {
        // Ends the MIDlet, so this must stay the last test.
        press("Exit");
        assertTrue(out.indexOf("destroyApp being called") >= 0);
    }
}
