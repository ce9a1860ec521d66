/*
 * Runs the part 002 client as Alice through setup, login, chats, a reply, failed fetches and an
 * image download. The client's server host is fixed, so proxy redirects its traffic by setting the
 * HTTP proxy port, and the first two tests set it back to url() when done. The tests run in name
 * order on one phone. Later tests rely on the login and message count left by earlier ones, and
 * the last test exits.
 */
package com.zalvizo.whatsapp;

import static com.zalvizo.whatsapp.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Part 002 against the stand-in behind its fixed server host: every job, as Alice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void a_setupRefusesAnEmptyOrUnknownNumberOrAWrongServer() throws Exception {
        shows(app.setupFrm);
        // The Mobile field starts empty, so Next is refused with a Status alert.
        press("Next");
        assertEquals("Status: Please enter mobile number starting with country code", alert());
        press("OK");
        shows(app.setupFrm);

        type("Mobile", "447700900999");
        press("Next");
        assertEquals("Login failed: Make sure you registered on the site and internet connection is active", alert());
        press("OK");
        shows(app.setupFrm);

        proxy(pageUrl());
        press("Next");
        assertTrue(alert().startsWith("Login failed: A JSONObject text must begin with '{'"));
        press("OK");
        shows(app.setupFrm);
        proxy(url());
    }

    /** Points the host named in part 002's code at this server. */
    static void proxy(String server) {
        // Only the port is set: it is the text after the last colon, so a URL ending in :8080
        // gives 8080.
        System.setProperty("http.proxyPort", server.substring(server.lastIndexOf(':') + 1));
    }

    @Test
    public void b_cancelOnProgressReturnsToSetup() throws Exception {
        proxy(hangingUrl());
        press("Next");
        shows(app.progressFrm);
        press("Cancel");
        shows(app.setupFrm);
        proxy(url());
    }

    @Test
    public void c_loginChatsDetailAndReply() throws Exception {
        // Bob writes first so that Alice has exactly one chat after login.
        bobSays("hi");
        type("Mobile", ALICE);
        press("Next");
        assertEquals("Success: Alice logged in successfully", alert());
        press("OK");
        // The chat line shows Bob's name, a two-digit date and time, and his text.
        waitFor("Bob's chat", () -> app.chatsList.size() == 1 && app.chatsList.getString(0).matches("\\[Bob\\]\\[\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d\\]: hi"));
        // Login saved the number in the config record store.
        assertEquals(ALICE, new Preferences("config").get("mobile"));

        select(0);
        shows(app.messagesList);
        waitFor("Bob's message", () -> app.messagesList.size() == 1);
        select(0);
        shows(app.messageDetailFrm);
        assertTrue(((StringItem) app.messageDetailFrm.get(0)).getText().endsWith("]: \nhi"));
        press("Back");
        shows(app.messagesList);

        press("Reply");
        shows(app.replyTxtBox);
        app.replyTxtBox.setString("hello");
        press("Send");
        shows(app.messagesList);
        // The server's newest message between the two must be Alice's reply.
        JSONObject newest = new JSONObject(api("GET", "/api/messages/" + BOB + "/" + ALICE, null, null)).getJSONArray("messages").getJSONObject(0);
        assertEquals(ALICE + "@c.us: hello", newest.getString("sender") + ": " + newest.getString("message"));
        // The reply joins the list after Bob's message and is labelled Me.
        waitFor("the reply", () -> app.messagesList.size() == 2 && app.messagesList.getString(1).matches("\\[Me\\]\\[.*\\]: hello"));
    }

    @Test
    public void d_failedFetchesSelectNothingAndEndWhenTheServerAnswers() throws Exception {
        // Uses the shared failed-fetch check and hands it proxy, because this client can only be
        // redirected through the proxy port.
        failedFetchesSelectNothingAndEnd(MidletTest::proxy, 2);
    }

    @Test
    public void e_imageIsDownloadedAndSaved() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 400 by 300 JPEG built in memory, so that the saved file can be compared byte for
        // byte.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        bobSends("photo.jpg", "image/jpeg", jpeg.toByteArray());
        // The image is the third message, after Bob's hi and Alice's reply.
        waitFor("the image message", () -> app.messagesList.size() == 3);
        select(2);
        assertEquals("Status: Downloading - Image from Bob", alert());
        // Polls until the Status alert changes to the success text.
        waitFor("the image", () -> current().getTitle().equals("Status") && alert().equals("Status: Download Successful - Image from Bob"));
        press("OK");
        shows(app.imageFrm);
        // The shown image is scaled to the screen width less 20.
        assertEquals(new DummyCanvas().getWidth() - 20, ((ImageItem) app.imageFrm.get(0)).getImage().getWidth());

        press("Save");
        String saved = alert();
        // Cuts the saved file name out of the alert, from its NWA_ prefix through .jpg.
        String name = saved.substring(saved.indexOf("NWA_"), saved.indexOf(".jpg") + 4);
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(ROOT, "photos/" + name).toPath()));
        press("OK");
        shows(app.imageFrm);
        press("Back");
        shows(app.messagesList);
    }

    @Test
    public void f_backToSetupAndExit() throws Exception {
        press("Back");
        shows(app.chatsList);
        press("Back");
        shows(app.setupFrm);
        press("Exit");
        assertTrue(out.indexOf("destroyApp being called") >= 0);
    }
}
