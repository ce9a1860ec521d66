/*
 * Bob's four media messages are sent through the server's upload API before Alice logs in. Her
 * list therefore holds one chat with four messages, in the order they were sent. The tests open
 * each message by its row, in name order. They check what the screens show, what reached the
 * phone's folders, and how often a play was reported, counted from the captured console output.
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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Part 001: Bob's image, audio and video messages open, show, play and save on Alice's phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {

    static byte[] jpeg, wav = "RIFF-wav-bytes".getBytes(), video = "3gp-video-bytes".getBytes();

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        // A 400 by 300 picture, whose 4:3 proportion the shown image is checked to keep.
        jpeg = jpeg(400, 300);
        bobSends("photo.jpg", "image/jpeg", jpeg);
        bobSends("voice.wav", "audio/x-wav", wav);
        bobSends("clip.3gp", "video/3gpp", video);
        bobSends("later.wav", "audio/x-wav", wav);
        // Logs in without Force WiFi.
        login(url(), "N");
        waitFor("Bob's chat", () -> app.chatsList.size() == 1);
        select(0);
        waitFor("Bob's four messages", () -> app.messagesList.size() == 4);
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        return bytes.toByteArray();
    }

    static int played(String type) {
        // Counts occurrences by splitting the output on the text. The -1 limit keeps trailing
        // empty pieces, so two occurrences give three pieces and a count of 2.
        return out.toString().split("Speaker: playing " + type, -1).length - 1;
    }

    @Test
    public void a_imageIsShownScaledAndSaved() throws Exception {
        select(0);
        assertEquals("Status: Download Successful - Image from Bob", alert());
        press("OK");
        shows(app.imageFrm);
        Image shown = ((ImageItem) app.imageFrm.get(0)).getImage();
        // The shown image is as wide as the screen less 20 pixels and three quarters as high, for
        // example 220 by 165 on a 240-wide screen.
        assertEquals(new DummyCanvas().getWidth() - 20, shown.getWidth());
        assertEquals(shown.getWidth() * 3 / 4, shown.getHeight());

        press("Save");
        String saved = alert();
        assertTrue(saved, saved.matches("Image Downloaded: Image saved as NWA_.*\\.jpg in phone memory > Images folder"));
        String name = saved.substring(saved.indexOf("NWA_"), saved.indexOf(".jpg") + 4);
        // The saved file holds exactly the bytes Bob sent.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(ROOT, "photos/" + name).toPath()));
        press("OK");
        shows(app.imageFrm);
        press("Back");
        shows(app.messagesList);
    }

    @Test
    public void b_audioIsDownloadedOnceAndPlayed() throws Exception {
        String id = ((Message) app.messages.elementAt(1)).getId();
        select(1);
        shows(app.audioFrm);
        // The audio is saved in the music folder under the message id plus .wav, and it plays once
        // on opening.
        assertArrayEquals(wav, Files.readAllBytes(new File(ROOT, "music/" + id + ".wav").toPath()));
        assertEquals(1, played("audio/x-wav, " + wav.length + " bytes"));
        press("Play");
        assertEquals(2, played("audio/x-wav"));
        press("Back");
        shows(app.messagesList);

        select(1);
        shows(app.audioFrm);
        assertEquals(3, played("audio/x-wav"));
        // Opening it again plays it a third time, but the whole output contains only one GET for
        // the file.
        assertEquals(1, out.toString().split("GET /api/mediafile/" + id + ".wav", -1).length - 1);
        press("Back");
        shows(app.messagesList);
    }

    @Test
    public void c_videoIsDownloadedAndPlayed() throws Exception {
        String id = ((Message) app.messages.elementAt(2)).getId();
        select(2);
        // The VideoForm is a new object, so the test waits for its type rather than for a known
        // screen.
        waitFor("the video", () -> current() instanceof VideoForm);
        assertTrue(((VideoForm) current()).get(0) instanceof ImageItem);
        assertArrayEquals(video, Files.readAllBytes(new File(ROOT, "videos/" + id + ".3gp").toPath()));
        assertEquals(1, played("video/3gpp, " + video.length + " bytes"));
        press("Back");
        shows(app.messagesList);
    }

    @Test
    public void d_failedDownloadsSaySo() throws Exception {
        // Stopping the timer keeps the list from being refreshed, so the changed id "m99", which
        // has no file on the server, is the one requested.
        app.timer.cancel();
        ((Message) app.messages.elementAt(0)).setId("m99");
        select(0);
        waitFor("the failure", () -> app.imageFrm.size() == 1 && app.imageFrm.get(0) instanceof StringItem);
        assertTrue(((StringItem) app.imageFrm.get(0)).getText().startsWith("java.io.FileNotFoundException"));
        shows(app.imageFrm);
        press("Back");
        shows(app.messagesList);

        // With the server dropping connections, opening the later audio message shows the failure
        // in an alert.
        app.baseUrl = downUrl();
        select(3);
        assertTrue(alert().startsWith("Media download failed: java.net.SocketException: Unexpected end of file"));
    }
}
