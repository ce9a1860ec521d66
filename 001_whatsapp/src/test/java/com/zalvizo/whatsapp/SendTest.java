/*
 * Sends an image, a recording and a video from an open chat through the phone's UI, then reads
 * each upload back from the server's API. The class setup has Bob write first so one chat exists,
 * logs Alice in and opens it. JUnit runs the tests in name order, each starting and ending on the
 * messages list. The last test changes the app's recipient and server, so it must stay last.
 */
package com.zalvizo.whatsapp;

import static com.zalvizo.whatsapp.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ImageItem;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Part 001: Alice sends Bob an image, a recording and a video from the camera and microphone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        bobSays("hi");
        login(url(), "N");
        waitFor("Bob's chat", () -> app.chatsList.size() == 1);
        select(0);
        shows(app.messagesList);
    }

    /** Bob's newest message and the bytes of its media. */
    static String bobsNewest(String chatType) throws Exception {
        // The server lists a pair's messages newest first, so index 0 is the upload just made;
        // checking that Alice sent it with the expected chat type keeps an older message from
        // passing.
        JSONObject newest = new JSONObject(api("GET", "/api/messages/" + BOB + "/" + ALICE, null, null)).getJSONArray("messages").getJSONObject(0);
        assertEquals(ALICE + "@c.us " + chatType, newest.getString("sender") + " " + newest.getString("chatType"));
        return api("GET", "/api/mediafile/" + newest.getString("_id"), null, null);
    }

    static void sent() throws Exception {
        assertEquals("Success: Media sent", alert());
        press("OK");
        shows(app.messagesList);
    }

    @Test
    public void a_sendImage() throws Exception {
        press("Send Image");
        shows(app.cameraFrm);
        press("Back");
        shows(app.messagesList);
        press("Send Image");
        shows(app.cameraFrm);
        assertEquals(1, app.cameraFrm.size());
        assertTrue(app.cameraFrm.get(0) instanceof ImageItem);
        press("Capture");
        sent();
        // The upload must begin with the JPEG start-of-image bytes FF D8.
        assertTrue(bobsNewest("image").startsWith("\u00ff\u00d8"));
    }

    @Test
    public void b_sendAudio() throws Exception {
        press("Send Audio");
        shows(app.audioRecordFrm);
        press("Start");
        press("Stop");
        press("Play");
        assertTrue(out.indexOf("Speaker: playing audio/x-wav, ") >= 0);
        press("Send");
        sent();
        String wav = bobsNewest("audio");
        // Needs a RIFF file longer than 44 + 8 * 900 = 7244 characters.
        assertTrue(wav.startsWith("RIFF") && wav.length() > 44 + 8 * 900);
    }

    @Test
    public void c_sendVideo() throws Exception {
        press("Send Video");
        // Polls for the video form instead of asserting it at once, as the other screens are.
        waitFor("the camera", () -> current() instanceof VideoRecordingForm);
        assertTrue(((VideoRecordingForm) current()).get(0) instanceof ImageItem);
        press("Record");
        Thread.sleep(1000);
        press("Stop");
        press("Send");
        sent();
        assertTrue(bobsNewest("video").length() > 0);
    }

    @Test
    public void d_refusedAndFailedUploads() throws Exception {
        // The server strips the @c.us suffix and names the unknown receiver, which gives the
        // expected alert.
        app.selectedSender = new Sender("447700900999@c.us", "Nobody");
        press("Send Image");
        shows(app.cameraFrm);
        press("Capture");
        assertEquals("Error: Unknown user 447700900999", alert());
        press("OK");
        shows(app.messagesList);

        // A server answering with a page that is not JSON makes parsing the upload reply fail.
        app.baseUrl = pageUrl();
        press("Send Audio");
        shows(app.audioRecordFrm);
        press("Start");
        press("Stop");
        press("Send");
        assertTrue(alert().startsWith("Upload failed: A JSONObject text must begin with '{'"));
        press("OK");
        shows(app.messagesList);

        // A server that ends the connection without a reply gives an end-of-file error; this alert
        // is left open.
        app.baseUrl = downUrl();
        press("Send Image");
        shows(app.cameraFrm);
        press("Capture");
        assertTrue(alert().startsWith("Upload failed: Unexpected end of file"));
    }
}
