/*
 * The tests run in name order against one phone started once, and each continues from the screen
 * and data the previous one left. They drive the app through the Phone helpers. They check
 * screens, list rows, the server's own data and the captured console output.
 */
package com.zalvizo.whatsapp;

import static com.zalvizo.whatsapp.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Part 001 logged in as Alice, with Force WiFi: chats, the sound, a chat, detail, reply, Back and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void a_loginShowsChatsAndKeepsTheSettings() throws Exception {
        assertEquals("Success: Alice logged in successfully", login(url(), "Y"));
        shows(app.chatsList);
        // The ;interface=wifi suffix reaches the server as part of the request path, which shows
        // that Force WiFi was applied.
        assertTrue(out.indexOf("GET /api/login/" + ALICE + ";interface=wifi") >= 0);

        // A new instance reads the config file back, as a restart would.
        FileBasedPreferences restarted = new FileBasedPreferences("config");
        assertEquals(ALICE, restarted.get("mobile"));
        assertEquals(url(), restarted.get("base_url"));
        assertEquals("Y", restarted.get("force_wifi"));
    }

    @Test
    public void b_chatsRefreshAndChangesPlayTheSound() throws Exception {
        bobSays("hi");
        waitFor("Bob's chat", () -> app.chatsList.size() == 1);
        assertTrue(row(0), row(0).matches("\\[Bob\\]\\[\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d\\]: hi"));
        // The first appearance of a chat plays no sound.
        assertTrue(out.indexOf("Speaker:") < 0);

        bobSays("are you there");
        waitFor("the newest text", () -> app.chatsList.getString(0).endsWith(": are you there"));
        waitFor("the sound", () -> out.indexOf("Speaker: playing audio/mpeg, 4170 bytes, volume 50") >= 0);
        // A new message updates the chat's existing row instead of adding a new one.
        assertEquals(1, app.chatsList.size());
    }

    @Test
    public void c_chatDetailAndReply() throws Exception {
        select(0);
        shows(app.messagesList);
        assertEquals("[Chat with Bob]", app.messagesList.getTitle());
        // Rows run oldest first, so the newest text is in row 1.
        waitFor("both messages", () -> app.messagesList.size() == 2);
        assertTrue(row(1).endsWith(": are you there"));

        select(0);
        shows(app.messageDetailFrm);
        assertTrue(((StringItem) app.messageDetailFrm.get(0)).getText().endsWith("]: \nhi"));
        press("Back");
        shows(app.messagesList);

        press("Reply");
        shows(app.replyTxtBox);
        app.replyTxtBox.setString("draft");
        press("Cancel");
        shows(app.messagesList);
        // Cancel drops the draft, so the next Reply starts empty.
        assertEquals("", app.replyTxtBox.getString());

        press("Reply");
        shows(app.replyTxtBox);
        app.replyTxtBox.setString("hello");
        press("Send");
        shows(app.messagesList);
        // The server lists the conversation newest first, so index 0 is the reply just sent.
        JSONObject newest = new JSONObject(api("GET", "/api/messages/" + BOB + "@c.us/" + ALICE, null, null)).getJSONArray("messages").getJSONObject(0);
        assertEquals(ALICE + "@c.us: hello", newest.getString("sender") + ": " + newest.getString("message"));
        waitFor("the reply", () -> app.messagesList.size() == 3 && app.messagesList.getString(2).startsWith("[Me]") && app.messagesList.getString(2).endsWith(": hello"));
    }

    @Test
    public void d_failedFetchesSelectNothingAndEndWhenTheServerAnswers() throws Exception {
        // The consumer points the app's own baseUrl at each server. The 3 expected messages are
        // hi, are you there and hello.
        failedFetchesSelectNothingAndEnd(server -> app.baseUrl = server, 3);
    }

    @Test
    public void e_backToSetupThenExitOnChats() throws Exception {
        press("Back");
        shows(app.chatsList);
        press("Back");
        shows(app.setupFrm);
        // The chats list is put back directly so that its Exit command can be pressed.
        display.setCurrent(app.chatsList);
        shows(app.chatsList);
        press("Exit");
        assertTrue(out.indexOf("destroyApp being called") >= 0);
    }
}
