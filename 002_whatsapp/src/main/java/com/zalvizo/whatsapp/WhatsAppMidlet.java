/*
 * Registers the user's mobile number, then lists recent chats and the messages of one chosen chat,
 * fetched as JSON over HTTP. From there the user can read a message in full, download and save an
 * image, or post a reply. startApp must run first because it builds every screen and command;
 * after that, all control passes through commandAction, which dispatches on the command and the
 * screen it came from. login stores the number in receiver, which every later URL uses, and a chat
 * selection sets selectedSender, which refreshMessages and replies need. The chats and messages
 * vectors are kept index-aligned with chatsList and messagesList, so a selected row maps straight
 * to its Message.
 */
package com.zalvizo.whatsapp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Acts as the MIDlet and as the single CommandListener for every screen, so each screen's commands
 * end up in commandAction.
 */
public class WhatsAppMidlet extends MIDlet implements CommandListener{
    Display display;
    Form form;
    Form setupFrm;
    Form imageFrm;
    Form progressFrm;
    Form messageDetailFrm;
    List chatsList;
    List messagesList;
    TextBox replyTxtBox;
    private TextField mobileTxtFld;
    Timer timer;
    MyTimerTask task;
    /**
     * Holds one Message per row of chatsList, in the same order, so a selected list index can be
     * looked up here.
     */
    Vector chats;
    /**
     * Holds one Message per row of messagesList, in the same order.
     */
    Vector messages;
    private Alert statusAlert;
    Gauge progressBar;

    private Command exitCmd;
    private Command openCmd;
    private Command backCmd;
    private Command replyCmd;
    private Command sendCmd;
    private Command refreshChatsCmd;
    private Command refreshMessagesCmd;
    private Command nextCmd;
    private Command saveCmd;
    private Command cancelCmd;
    private Command cancelSendCmd;
    private Command exitAppCmd;

    String receiverName;
    String receiver;
    Sender selectedSender;
    private String imageName = null;
    Image image = null;
    /**
     * Raw bytes written to the photos directory by the Save command on the image screen.
     */
    byte []imageData;
    Player notificationPlayer;
    /**
     * Passed unchanged to every NetworkManager call.
     */
    String forceWifi = "N"; // options: Y/N

    /**
     * Sent as page_size when chats are fetched.
     */
    private final static int MAX_CHATS = 30;
    private final static int MAX_MESSAGES = 30;
    private final static int ALERT_DISPLAY_TIME = 3000;
    /**
     * Neither page counter is assigned here, so both keep Java's default of 0 and that value is
     * sent as the page parameter.
     */
    private int pageChat;
    private int pageMessage;

    /**
     * Id of element 0 from the last chat response; an empty string means nothing has been loaded
     * or the last fetch failed.
     */
    private String lastChatId = "";
    private String lastMessageId = "";
    static boolean isTimerTaskRunning = false;

    private Preferences preferences;

    public WhatsAppMidlet() {
        form = new Form("HelloWorld Form");
        form.append("Hello, World!");
        form.append("This is my first MIDLet");

        chats = new Vector();
        messages = new Vector();

        try{
            // A RecordStoreException is only printed, so startApp still runs afterwards.
            preferences = new Preferences("config");
        }catch(RecordStoreException ex){
            ex.printStackTrace();
        }
    }

    protected void destroyApp(boolean arg0) {
        System.out.println("destroyApp being called");
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);

        //create progressBar
        progressBar = new Gauge("Please wait", false, 100, 0);
        progressFrm = new Form("Loading");
        progressFrm.append(progressBar);
        cancelCmd = new Command("Cancel", Command.STOP, 1);
        progressFrm.addCommand(cancelCmd);
        progressFrm.setCommandListener(this);

        setupFrm = new Form("Setup");
        Ticker ticker = new Ticker("Programmed by Sample-Coder1000 - Nokia WhatsApp Java ver. 1.0");
        setupFrm.setTicker(ticker);

        setupFrm.append("Enter your mobile (country code + number) without + or 00 prefix (eg 447700900123)");
        mobileTxtFld = new TextField("Mobile","", 20, TextField.NUMERIC);
        setupFrm.append(mobileTxtFld);

        nextCmd = new Command("Next", Command.OK, 1);
        exitAppCmd = new Command("Exit", Command.EXIT, 2);
        setupFrm.addCommand(nextCmd);
        setupFrm.addCommand(exitAppCmd);
        setupFrm.setCommandListener(this);
        //prefill the mobile number stored in preferences
        mobileTxtFld.setString(preferences.get("mobile"));


        display.setCurrent(setupFrm);

        // IMPLICIT lists report a row selection as List.SELECT_COMMAND, which commandAction
        // handles.
        chatsList = new List("Chats", List.IMPLICIT);
        chatsList.setFitPolicy(List.TEXT_WRAP_ON);
        // The single Back command is shared by chatsList, messagesList, imageFrm and
        // messageDetailFrm; commandAction tells them apart by the displayable argument.
        backCmd = new Command("Back", Command.BACK, 1);
        exitCmd = new Command("Exit", Command.EXIT, 2);
        chatsList.addCommand(backCmd);
        chatsList.addCommand(exitCmd);
        chatsList.setCommandListener(this);

        replyTxtBox = new TextBox("Message", "", 1000, TextField.ANY);
        sendCmd = new Command("Send", Command.SCREEN, 1);
        cancelSendCmd = new Command("Cancel", Command.BACK, 2);
        replyTxtBox.addCommand(sendCmd);
        replyTxtBox.addCommand(cancelSendCmd);
        replyTxtBox.setCommandListener(this);

        messagesList = new List("Messages", List.IMPLICIT);
        messagesList.setFitPolicy(List.TEXT_WRAP_ON);
        replyCmd = new Command("Reply", Command.SCREEN, 2);
        messagesList.addCommand(backCmd);
        messagesList.addCommand(replyCmd);
        messagesList.setCommandListener(this);

        imageFrm = new Form("Image");
        saveCmd = new Command("Save", Command.SCREEN, 0);
        imageFrm.addCommand(saveCmd);
        imageFrm.addCommand(backCmd);
        imageFrm.setCommandListener(this);

        messageDetailFrm = new Form("Message Detail");
        messageDetailFrm.addCommand(backCmd);
        messageDetailFrm.setCommandListener(this);

    }

    /**
     * Reports a download result: on failure it alerts and returns to the messages list; on success
     * it shows the image field on imageFrm.
     */
    public void showImage(boolean success, String imageName){
        if(success == false) {
            showAlert("Download Failure", true, messagesList);
        }else{
            // The canvas is created only to read the usable screen size.
            Canvas dummyCanvas = new DummyCanvas();
            // Leaves a 20-pixel margin in each dimension, so on a 240x320 screen the image is
            // fitted to 220x300.
            int width = dummyCanvas.getWidth() - 20;
            int height = dummyCanvas.getHeight() - 20;

            image = Utility.resizeImage(image, width, height);
            ImageItem ii = new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null);

            // imageFrm holds at most one item, so a later download replaces the earlier picture
            // instead of stacking below it.
            if(imageFrm.size() != 0) {
                //replace the previously added image item
                imageFrm.set(0, ii);
            }
            else{
                imageFrm.append(ii);
            }

            showAlert("Download Successful - " + imageName, true, imageFrm);
        }
    }

    /**
     * Shows an info alert, then nextDisplay once the alert is dismissed or times out.
     */
    public void showAlert(String msg, boolean manualExit, Displayable nextDisplay){
        statusAlert = new Alert("Status", msg, null, AlertType.INFO);

        // With manualExit the alert stays until the user dismisses it; otherwise it closes after
        // ALERT_DISPLAY_TIME, which is 3000 ms.
        if(manualExit){
            statusAlert.setTimeout(Alert.FOREVER);
        }else{
            statusAlert.setTimeout(ALERT_DISPLAY_TIME);
        }
        display.setCurrent(statusAlert, nextDisplay);
    }

    private void playSound(){
        try{
            // Closes the previous player before creating a new one, so repeated notifications do
            // not each hold an open player.
            if(notificationPlayer != null){
                notificationPlayer.close();
            }
            InputStream is = getClass().getResourceAsStream("/resources/nokiasms.mp3");
            notificationPlayer = Manager.createPlayer(is,"audio/mpeg");
            notificationPlayer.prefetch();
            notificationPlayer.start();
        }catch(java.io.IOException ex){
            ex.printStackTrace();
        }catch(MediaException ex){
            ex.printStackTrace();
        }
    }

    private void login(){
        try{
            // Rejects an empty or whitespace-only number and keeps the user on the setup form.
            if(mobileTxtFld.getString().trim().length() == 0){
                showAlert("Please enter mobile number starting with country code",true, setupFrm);
                return;
            }

            receiver = mobileTxtFld.getString();
            // The number is saved before any network work starts, so it is prefilled next time
            // even if login then fails.
            preferences.put("mobile", receiver);
            preferences.save();

            display.setCurrent(progressFrm);

            // Both workers get this MIDlet, and the progress form stays current while they run.
            ProgressUpdater progressUpdater = new ProgressUpdater(this);
            progressUpdater.start();

            LoginManager loginManager = new LoginManager(this, "http://chatserver.example/api/login/"+receiver);
            loginManager.start();
        }catch(RecordStoreException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fetches one page of chats and rebuilds chatsList only when element 0 of the response carries
     * a different _id from the last rebuild. An empty array leaves the current list untouched.
     */
    public  void refreshChats(){
        System.out.println("refresh chats called");
        String reply = null;
        try{
            try{
                reply = NetworkManager.getData("http://chatserver.example/api/chats/" +
                    receiver + "@c.us" + "?page=" + pageChat + "&page_size=" + MAX_CHATS, forceWifi);
            }catch(Exception ex){
                ex.printStackTrace();
                chats.removeAllElements();
                chatsList.deleteAll();
                chatsList.append(ex.getMessage(), null);
                lastChatId = "";
                return;
            }
            JSONObject jsonObject = new JSONObject(reply);
            JSONArray jsonArray = jsonObject.getJSONArray("chats");
            JSONObject json;
            if(jsonArray.length() > 0) {
                json = jsonArray.getJSONObject(0);
                if (!lastChatId.equals(json.getString("_id"))) {
                    //clear and rebuild the chat list
                    chats.removeAllElements();
                    chatsList.deleteAll();
                    // The notification sound plays only when a chat id was already known, so
                    // neither the first load nor the first load after a failure makes a sound.
                    if (!lastChatId.equals("")) {
                        playSound();
                    }

                    lastChatId = json.getString("_id");
                    //iterate through the JSONArray of chat objects
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        json = jsonArray.getJSONObject(i);
                        Message msg = new Message();
                        msg.setSenderName(json.getString("senderName"));
                        msg.setSender(json.getString("sender"));
                        msg.setMessage(json.getString("message"));
                        msg.setUpdatedAt(json.getString("createdAt"));
                        chats.addElement(msg);

                        String updatedAtDateString = msg.getUpdatedAt();
                        // Reorders an ISO-style createdAt of at least 16 characters, shaped
                        // YYYY-MM-DDTHH:MM..., into DD-MM-YY HH:MM by slicing positions 8-9, 5-6,
                        // 2-3 and 11-15. A shorter string throws StringIndexOutOfBoundsException,
                        // which this method does not catch.
                        String msgDate = updatedAtDateString.substring(8, 10) + "-" +
                                updatedAtDateString.substring(5, 7) + "-" +
                                updatedAtDateString.substring(2, 4) + " " +
                                updatedAtDateString.substring(11, 16);

                        // Keeps list rows short by cutting the name to 20 characters and the text
                        // to 160; the full text is shown only in the detail form.
                        String data = "[" + Utility.truncate(msg.getSenderName(), 20) + "]" + "[" + msgDate + "]: " +
                                Utility.truncate(msg.getMessage(), 160);
                        chatsList.append(data, null);
                    }
                }
            }
        }catch(JSONException je){
            je.printStackTrace();
        }
    }

    /**
     * Works like refreshChats but for the chat held in selectedSender, which must be set before
     * this runs. An empty response here does clear the list.
     */
    public  void refreshMessages(){
        System.out.println("refresh messages called");
        String reply = null;
        try{
            try{
                reply = NetworkManager.getData("http://chatserver.example/api/messages/" +
                    receiver + "@c.us/" +
                    selectedSender.getSender() +
                    "?page=" + pageMessage + "&page_size=" + MAX_MESSAGES, forceWifi);
            }catch(Exception ex){
                ex.printStackTrace();
                messages.removeAllElements();
                messagesList.deleteAll();
                messagesList.append(ex.getMessage(), null);
                lastMessageId = "";
                return;
            }

            JSONObject jsonObject = new JSONObject(reply);
            JSONArray jsonArray = jsonObject.getJSONArray("messages");

            JSONObject json;
            if(jsonArray.length() > 0) {
                json = jsonArray.getJSONObject(0);
                if (!lastMessageId.equals(json.getString("_id"))) {
                    //clear and rebuild the message list
                    messages.removeAllElements();
                    messagesList.deleteAll();
                    if (!lastMessageId.equals("")) {
                    }
                    lastMessageId = json.getString("_id");
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        json = jsonArray.getJSONObject(i);
                        Message msg = new Message();
                        // A message without senderName is labelled "Me".
                        if (json.has("senderName")) {
                            msg.setSenderName(json.getString("senderName"));
                        } else {
                            msg.setSenderName("Me");
                        }
                        msg.setSender(json.getString("sender"));
                        msg.setMessage(json.getString("message"));
                        msg.setUpdatedAt(json.getString("createdAt"));
                        // chatType decides in commandAction whether selecting this row downloads
                        // an image or opens the text detail.
                        msg.setChatType(json.getString("chatType"));

                        // Only messages whose JSON has an image key get an image reference; it is
                        // later appended to the media URL.
                        if (json.has("image")) {
                            msg.setImage(json.getString("image"));
                        }

                        messages.addElement(msg);

                        String updatedAtDateString = msg.getUpdatedAt();
                        String msgDate = updatedAtDateString.substring(8, 10) + "-" +
                                updatedAtDateString.substring(5, 7) + "-" +
                                updatedAtDateString.substring(2, 4) + " " +
                                updatedAtDateString.substring(11, 16);

                        String data = "[" + Utility.truncate(msg.getSenderName(), 20) + "]" + "[" + msgDate + "]: " +
                                Utility.truncate(msg.getMessage(), 160);
                        messagesList.append(data, null);
                    }
                }
            }else{
                messages.removeAllElements();
                messagesList.deleteAll();
                lastMessageId = "";
            }
        }catch(JSONException je){
            je.printStackTrace();
        }
    }


    /**
     * Checks the Exit and Cancel commands first, because the same command objects can arrive from
     * several screens; every other command is matched by its source displayable.
     */
    public void commandAction(Command c, Displayable d) {

        //user wants to exit the MIDlet
        if(c == exitCmd) {
            System.out.println("Exit command called");
            // A MIDlet that ends itself must call notifyDestroyed, because calling destroyApp
            // alone does not stop it.
            destroyApp(true);
            notifyDestroyed();
        }else if(c == cancelCmd) {
            // Fills the gauge before going back to the setup form.
            progressBar.setValue(100);
            display.setCurrent(setupFrm);
        }else if(d == chatsList){
	        if(c == List.SELECT_COMMAND){
                int index = chatsList.getSelectedIndex();
                // Guards against no selection (-1) and against the lone error row, which has no
                // Message behind it.
                if(index < 0 || index >= chats.size()){
                    return;
                }
                Message msg = (Message)chats.elementAt(index);
                selectedSender = new Sender(msg.getSender(), msg.getSenderName());
                display.setCurrent(messagesList);
                // The messages screen is shown before the fetch, so it appears with its old rows
                // until refreshMessages rebuilds them.
                refreshMessages();
            }
            else if(c == backCmd){
                display.setCurrent(setupFrm);
            }
        }else if(d == messagesList){
            if(c == List.SELECT_COMMAND){
                int index = messagesList.getSelectedIndex();
                if(index < 0 || index >= messages.size()){
                    return;
                }
                Message msg = (Message)messages.elementAt(index);
                if(msg.getChatType().equals("image")) {
                    String image = msg.getImage();
                    String imageUrl = "http://chatserver.example/api/media/" +
                            image;
                    // Uses the sender name captured when the chat was chosen; the same label is
                    // passed to Download and shown in the alerts.
                    imageName = "Image from " + selectedSender.senderName;
                    // The alert closes by itself after 3 seconds and then shows imageFrm while
                    // Download runs on its own thread.
                    showAlert("Downloading - " + imageName, false, imageFrm);
                    Download dl = new Download(imageUrl, this, imageName);
                    dl.start();
                }else{
                    String updatedAtDateString = msg.getUpdatedAt();
                    String msgDate = updatedAtDateString.substring(8, 10) + "-" +
                            updatedAtDateString.substring(5,7) + "-" +
                            updatedAtDateString.substring(2,4) + " " +
                            updatedAtDateString.substring(11,16);

                    String data = "[" + msg.getSenderName() + "]\n" + "[" + msgDate + "]: \n" +
                    msg.getMessage();
                    // The detail form is cleared first, so it only ever shows the most recently
                    // opened message.
                    messageDetailFrm.deleteAll();
                    messageDetailFrm.append(data);
                    display.setCurrent(messageDetailFrm);
                }
            }
            else if(c == backCmd){
                display.setCurrent(chatsList);
            }
            else if(c == replyCmd){
                display.setCurrent(replyTxtBox);
            }
        }else if(d == imageFrm) {
            if(c == saveCmd){
                try{
                    Calendar cal = Calendar.getInstance();
                    // Builds the file name from the current time and date without zero padding;
                    // for example, 9:05:07 gives NWA_9_5_7 followed by a space and year_month_day.
                    // MONTH gets 1 added because Calendar months start at 0.
                    String imageFileName = "NWA_" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + "_" +
                            String.valueOf(cal.get(Calendar.MINUTE)) + "_" +
                            String.valueOf(cal.get(Calendar.SECOND)) + " " +
                            String.valueOf(cal.get(Calendar.YEAR)) + "_" +
                            String.valueOf(cal.get(Calendar.MONTH) + 1) + "_" +
                            String.valueOf(cal.get(Calendar.DATE)) + ".jpg" ;

                    // fileconn.dir.photos is the JSR-75 system property holding the file URL of
                    // the device's photos directory.
                    String url = System.getProperty("fileconn.dir.photos") + imageFileName;
                    FileConnection filecon = (FileConnection)Connector.open(url,Connector.READ_WRITE);
                    // An existing file of the same name is deleted, so the save overwrites it
                    // instead of failing on create.
                    if(filecon.exists())
                    {
                        filecon.delete();
                    }
                    filecon.create();

                    DataOutputStream os = filecon.openDataOutputStream();
                    os.write(imageData);
                    os.close();
                    filecon.close();

                    Alert alert = new Alert("Image Downloaded", "Image saved as " + imageFileName + "in phone memory > Images folder", null, AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);
                    // Called with no next screen, so the display returns to the image form after
                    // the alert is dismissed.
                    display.setCurrent(alert);
                }
                catch(IOException ex){
                    ex.printStackTrace();
                    showAlert(ex.toString(), true, imageFrm);
                }
            }
            else if(c == backCmd){
                display.setCurrent(messagesList);
            }
        }else if(d == messageDetailFrm) {
            if(c == backCmd){
                display.setCurrent(messagesList);
            }
        }else if(d == replyTxtBox){
            if(c == cancelSendCmd) {
                // Clears the draft, so the next reply starts empty.
                replyTxtBox.setString("");
                display.setCurrent(messagesList);
            }else if(c == sendCmd){
                //send the message
                String msg = replyTxtBox.getString();
                System.out.println("sending message" + msg);
                // The message is built from the user's own number with the @c.us suffix, the
                // selected chat's sender id and name, and the typed text.
                Message message = new Message(null, receiver + "@c.us",
                    selectedSender.getSender(),
                    msg,
                    0,
                    selectedSender.getSenderName(),"","","");

                // The messages list is not refreshed after sending, so the sent reply appears only
                // after a later refreshMessages call.
                NetworkManager.postData("http://www.chatserver.example/api/messages", message.toJSON(), forceWifi);
                replyTxtBox.setString("");
                display.setCurrent(messagesList);
            }
        }else if(d == setupFrm) {
            if(c == nextCmd) {
                //if user clicks "next" the login method is called
                login();
            }else if(c == exitAppCmd){
                destroyApp(true);
                notifyDestroyed();
            }
        }
    }
}
