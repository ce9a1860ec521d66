/*
 * MIDlet client that logs a phone number in to a chat server, lists that number's chats and the
 * messages of a chosen chat, and lets the user reply with text or send a captured image, audio
 * clip or video. startApp builds every screen once, and commandAction then routes each command,
 * keyed by the command and the screen it came from, into the methods below. Network work goes
 * through NetworkManager or through helper threads (LoginManager, Download, MediaManager,
 * CameraManager, AudioManager), each started alongside a ProgressUpdater after progressFrm is
 * shown. Those helpers receive this MIDlet and so share its fields: receiver, baseUrl, forceWifi,
 * selectedSender, mediaFile, image, imageData, output and contentType. Recording has an order:
 * captureAudio must run before startAudioRecording, which must run before stopAudioRecording and
 * playback.
 */
package com.zalvizo.whatsapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class WhatsAppMidlet extends MIDlet implements CommandListener {

    /**
     * Obtained once in the constructor; every screen change in this class goes through it.
     */
    Display display;
    Form setupFrm;
    Form imageFrm;
    Form audioFrm;
    Form progressFrm;
    Form messageDetailFrm;
    Form cameraFrm;
    Form audioRecordFrm;

    /**
     * Rows of chatsList and messagesList line up index for index with the chats and messages
     * vectors, so a selected row index can be used directly as a vector index.
     */
    List chatsList;
    List messagesList;
    
    TextBox replyTxtBox;

    private TextField mobileTxtFld;
    private TextField serverTxtFld;
    private TextField messageRefreshIntervalTxtFld;
    private TextField notificationSoundVolumeTxtFld;
    private TextField forceWifiTxtFld;

    Timer timer;
    MyTimerTask task;

    /**
     * Message objects in screen order. They are rebuilt together with their List whenever a
     * refresh brings a new first id.
     */
    Vector chats;
    Vector messages;

    private Alert statusAlert;

    Gauge progressBar;

    /**
     * commandAction tests these two before any other command, and both call audioCanvas.cleanUp
     * first.
     */
    protected Command exitCommand = new Command("Exit", Command.EXIT, 1);
    protected Command backCommand = new Command("Back", Command.BACK, 1);

    private AudioPlayerCanvas audioCanvas;

    private Command exitCmd;
    private Command openCmd;
    private Command backCmd;
    private Command backToSetupCmd;
    private Command replyCmd;
    private Command sendVideo;
    private Command sendImage;
    private Command sendAudio;
    private Command sendCmd;
    private Command refreshChatsCmd;
    private Command refreshMessagesCmd;
    private Command nextCmd;
    private Command saveCmd;
    private Command cancelCmd;
    private Command cancelSendCmd;
    private Command exitAppCmd;

    private Command audioPlayCmd;
    private Command captureImageCmd;
    private Command audioRecordStartCmd;
    // Set before the first recording, as MicroEmulator's removeCommand(null) throws where MIDP
    // makes it do nothing; each recording makes its own.
    private Command audioRecordStopCmd = new Command("Stop", Command.SCREEN, 0);
    private Command audioRecordPlayCmd = new Command("Play", Command.SCREEN, 0);
    private Command audioRecordSendCmd = new Command("Send", Command.SCREEN, 1);

    String receiverName;
    String receiver;

    /**
     * Set only when a chat row is selected. refreshMessages and sending a reply read it, so a chat
     * must be chosen before either runs.
     */
    Sender selectedSender;

    String baseUrl = "http://server.example"; // default, do not add / at end
    /**
     * login refuses values below 5.
     */
    int messageRefreshInterval = 5; // in seconds
    /**
     * Passed unchanged to VolumeControl.setLevel, whose range is 0 to 100; login enforces the same
     * bounds.
     */
    int notificationSoundVolume = 50; // percentage
    /**
     * Passed with every NetworkManager call; login accepts Y or N in either case and stores it as
     * typed.
     */
    String forceWifi = "N"; // options: Y/N

    /**
     * Taken from the capture player after recording starts, and reused as the MIME type when the
     * recorded bytes are played back.
     */
    String contentType = null;

    String imageName = null;
    /**
     * Must be filled in before showImage(true, ...) is called, because showImage scales and
     * displays this field rather than loading anything.
     */
    Image image = null;
    /**
     * Raw bytes written to the photos folder by the Save command on imageFrm.
     */
    byte[] imageData;

    /**
     * Recording buffer. captureAudio replaces it with a new stream, so starting a new recording
     * discards the previous one.
     */
    ByteArrayOutputStream output = null;

    /**
     * Name of the local media file, built from a message id plus an extension and appended to a
     * fileconn directory URL.
     */
    String mediaFile;
    /**
     * One player shared by the camera, audio recording and recorded-audio playback. captureImage
     * and captureAudio stop and close whatever it holds before creating a new one.
     */
    Player player;
    /**
     * Kept apart from player so a notification sound never closes a camera or recording session.
     */
    Player notificationPlayer;
    VideoControl videoControl;
    RecordControl recordControl;    

    /**
     * Sent as page_size; with pageChat at 0 the first request asks for "?page=0&page_size=30".
     */
    private static final int MAX_CHATS = 30;
    private static final int MAX_MESSAGES = 30;
    private static final int ALERT_DISPLAY_TIME = 3000;

    /**
     * Sent as the page query parameter and start at 0.
     */
    private int pageChat;
    private int pageMessage;

    /**
     * An empty string means nothing has been loaded yet, or the last fetch failed. Otherwise each
     * holds the _id of element 0 of the last response, so an unchanged refresh is skipped and the
     * first load plays no sound.
     */
    private String lastChatId = "";
    private String lastMessageId = "";

    static boolean isTimerTaskRunning = false;

    private FileBasedPreferences preferences;
    /**
     * Decides where Cancel on the progress screen leads: setupFrm while false, chatsList once
     * true.
     */
    static boolean isLoggedIn = false;

    /**
     * Only creates the data vectors, preferences, the audio canvas and the Display; all screens
     * are built in startApp.
     */
    public WhatsAppMidlet() {
        chats = new Vector();
        messages = new Vector();        

        try {
            // If loading fails, preferences stays null. The reads in startApp then throw, and the
            // error is appended to setupFrm instead of stopping the app.
            this.preferences = new FileBasedPreferences("config");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        audioCanvas = new AudioPlayerCanvas(this);

        display = Display.getDisplay(this);

    }

    protected void destroyApp(boolean arg0) {

        System.out.println("destroyApp being called");
        
    }

    protected void pauseApp() {
    }

    /**
     * Reads saved settings, then builds every Form, List and TextBox with its commands.
     * commandAction compares against these objects, so it must not run before this method has
     * finished.
     */
    protected void startApp()
            throws MIDletStateChangeException {

        progressBar = new Gauge("Please wait", false, 100, 0);
        progressFrm = new Form("Loading");
        progressFrm.append(progressBar);

        cancelCmd = new Command("Cancel", Command.STOP, 1);
        progressFrm.addCommand(cancelCmd);
        progressFrm.setCommandListener(this);
        
        setupFrm = new Form("Setup");

        Ticker ticker = new Ticker("Programmed by Example Developer");
        setupFrm.setTicker(ticker);

        // A failing read stops the remaining reads. For example, a stored refresh interval of
        // "abc" throws in parseInt, so the volume and Wi-Fi settings keep their defaults.
        try {
            receiver = preferences.get("mobile");

            if (preferences.get("base_url") != null) {
                baseUrl = preferences.get("base_url");
            }

            if (preferences.get("message_refresh_interval") != null) {
                messageRefreshInterval = Integer.parseInt(preferences.get("message_refresh_interval"));
            }

            if (preferences.get("notification_sound_volume") != null) {
                notificationSoundVolume = Integer.parseInt(preferences.get("notification_sound_volume"));
            }

            if (preferences.get("force_wifi") != null) {
                forceWifi = preferences.get("force_wifi");
            }

        } catch (Exception ex) {

            setupFrm.append("Error while fetching preferences: " + ex.getMessage());

        }

        setupFrm.append("Enter your mobile (country code + number) without + or 00 prefix (eg 447700900123)");
        // A TextField rejects an initial value longer than its maximum size, so stored values must
        // fit these limits (20 digits here, 250 characters for the server).
        mobileTxtFld = new TextField("Mobile", receiver, 20, TextField.NUMERIC);
        setupFrm.append(mobileTxtFld);

        serverTxtFld = new TextField("Server", baseUrl, 250, TextField.EMAILADDR);
        setupFrm.append(serverTxtFld);

        // Four digits caps the interval at 9999 seconds; the volume field below allows three
        // digits, which covers 100.
        messageRefreshIntervalTxtFld = new TextField("Message refresh interval (seconds)", String.valueOf(messageRefreshInterval), 4, TextField.NUMERIC);
        setupFrm.append(messageRefreshIntervalTxtFld);

        notificationSoundVolumeTxtFld = new TextField("Notification volume (0 to 100)", String.valueOf(notificationSoundVolume), 3, TextField.NUMERIC);
        setupFrm.append(notificationSoundVolumeTxtFld);

        // One character is enough for Y or N; login validates the value.
        forceWifiTxtFld = new TextField("Force WiFi for Blackberry (Y/N)", forceWifi, 1, TextField.ANY);
        setupFrm.append(forceWifiTxtFld);

        nextCmd = new Command("Next", Command.OK, 1);
        exitAppCmd = new Command("Exit", Command.EXIT, 2);
        setupFrm.addCommand(nextCmd);
        setupFrm.addCommand(exitAppCmd);

        setupFrm.setCommandListener(this);

        display.setCurrent(setupFrm);

        // IMPLICIT lists deliver List.SELECT_COMMAND on selection, which commandAction uses to
        // open a chat or a message.
        chatsList = new List("Chats", List.IMPLICIT);
        chatsList.setFitPolicy(List.TEXT_WRAP_ON);

        backToSetupCmd = new Command("Back", Command.BACK, 1);
        exitCmd = new Command("Exit", Command.EXIT, 2);
        chatsList.addCommand(backToSetupCmd);
        chatsList.addCommand(exitCmd);

        chatsList.setCommandListener(this);

        // Replies are limited to 1000 characters by the TextBox size.
        replyTxtBox = new TextBox("Message", "", 1000, TextField.ANY);
        sendCmd = new Command("Send", Command.SCREEN, 1);
        cancelSendCmd = new Command("Cancel", Command.BACK, 2);
        replyTxtBox.addCommand(sendCmd);
        replyTxtBox.addCommand(cancelSendCmd);

        replyTxtBox.setCommandListener(this);

        messagesList = new List("Messages", List.IMPLICIT);
        messagesList.setFitPolicy(List.TEXT_WRAP_ON);

        // The same backCmd instance is added to messagesList and five Forms; commandAction tells
        // them apart by the Displayable argument, so each screen's back target is set there.
        backCmd = new Command("Back", Command.BACK, 1);
        replyCmd = new Command("Reply", Command.SCREEN, 2);
        sendVideo = new Command("Send Video", Command.SCREEN, 3);
        sendImage = new Command("Send Image", Command.SCREEN, 4);
        sendAudio = new Command("Send Audio", Command.SCREEN, 5);

        messagesList.addCommand(backCmd);
        messagesList.addCommand(replyCmd);
        messagesList.addCommand(sendImage);
        messagesList.addCommand(sendAudio);
        messagesList.addCommand(sendVideo);

        messagesList.setCommandListener(this);

        imageFrm = new Form("Image");
        saveCmd = new Command("Save", Command.SCREEN, 0);
        imageFrm.addCommand(saveCmd);
        imageFrm.addCommand(backCmd);
        imageFrm.setCommandListener(this);

        cameraFrm = new Form("Camera");
        captureImageCmd = new Command("Capture", Command.SCREEN, 0);
        cameraFrm.addCommand(captureImageCmd);
        cameraFrm.addCommand(backCmd);
        cameraFrm.setCommandListener(this);

        audioFrm = new Form("Audio");
        audioPlayCmd = new Command("Play", Command.SCREEN, 0);
        audioFrm.addCommand(audioPlayCmd);
        audioFrm.addCommand(backCmd);
        audioFrm.setCommandListener(this);

        audioRecordFrm = new Form("Audio Record");
        audioRecordStartCmd = new Command("Start", Command.SCREEN, 0);
        audioRecordFrm.addCommand(audioRecordStartCmd);
        audioRecordFrm.addCommand(backCmd);
        audioRecordFrm.setCommandListener(this);

        messageDetailFrm = new Form("Message Detail");
        messageDetailFrm.addCommand(backCmd);
        messageDetailFrm.setCommandListener(this);

    }

    /**
     * success is false when the download failed. On success, the image field must already hold
     * the decoded image; it is scaled to fit the screen with a 20 px margin per axis. A 240x320
     * canvas gives a 220x300 bound.
     */
    public void showImage(boolean success, String imageName) {
        if (success == false) {            
            showAlert("Download Failure", true, messagesList);

        } else {
            
            Canvas dummyCanvas = new DummyCanvas();
            int width = dummyCanvas.getWidth() - 20;
            int height = dummyCanvas.getHeight() - 20;
            
            image = Utility.resizeImage(image, width, height);

            ImageItem ii = new ImageItem(null, image, ImageItem.LAYOUT_SHRINK, null);
            // Replacing item 0 keeps a single image on the form when another image is shown.
            if (imageFrm.size() != 0) {
                imageFrm.set(0, ii);
            } else {
                imageFrm.append(ii);
            }              
            
            showAlert("Download Successful - " + imageName, true, imageFrm);
        }        
    }    

    /**
     * Displays the alert and then switches to displayable once it closes. A modal alert has no
     * timeout and waits for the user; otherwise it closes after ALERT_DISPLAY_TIME milliseconds.
     */
    public void showAlert(String msg, boolean modal, Displayable displayable) {
        statusAlert = new Alert("Status", msg, null, AlertType.INFO);
        if (modal) {
            statusAlert.setTimeout(Alert.FOREVER);
        } else {
            statusAlert.setTimeout(ALERT_DISPLAY_TIME);
        }

        display.setCurrent(statusAlert, displayable);
    }

    public void playSound() {
        try {
            
            // Closing the previous notification player first means at most one is open at a time.
            if (notificationPlayer != null) {
                notificationPlayer.close();
            }
            // The sound is read from the application's own resources, not from the server.
            InputStream is = getClass().getResourceAsStream("/resources/nokiasms.mp3");
            notificationPlayer = Manager.createPlayer(is, "audio/mpeg");
            notificationPlayer.prefetch();
            
            VolumeControl volume = (VolumeControl) notificationPlayer.getControl("VolumeControl");
            // notificationSoundVolume was validated to 0..100, the same scale setLevel uses.
            volume.setLevel(notificationSoundVolume);
            notificationPlayer.start();

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens mediaFile from the device's music folder URL and passes the stream to audioCanvas,
     * then shows the canvas form.
     */
    public void playAudioMessage() {
        try {

            // fileconn.dir.music is a directory URL, so the file name is appended directly, giving
            // for example ".../abc.wav" for mediaFile "abc.wav".
            String url = System.getProperty("fileconn.dir.music") + mediaFile;
            FileConnection filecon = (FileConnection) Connector.open(url, Connector.READ);
            DataInputStream is = filecon.openDataInputStream();
            filecon.close();
            audioCanvas.playMedia(is);
            display.setCurrent(audioCanvas.getForm());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads mediaFile from the photos folder, scales it to the screen less a 20 px margin per
     * axis, and places it as the single item of imageFrm.
     */
    public void displayImage() {
        try {

            String url = System.getProperty("fileconn.dir.photos") + mediaFile;
            FileConnection filecon = (FileConnection) Connector.open(url, Connector.READ);
            DataInputStream is = filecon.openDataInputStream();

            Canvas dummyCanvas = new DummyCanvas();
            int width = dummyCanvas.getWidth() - 20;
            int height = dummyCanvas.getHeight() - 20;

            Image image = Image.createImage(is);
            is.close();
            filecon.close();
            image = Utility.resizeImage(image, width, height);            

            ImageItem ii = new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null);
            if (imageFrm.size() != 0) {
                imageFrm.set(0, ii);
            } else {
                imageFrm.append(ii);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the exception text is appended to imageFrm so it is visible on that form.
            imageFrm.append(ex.toString());
        }
    }

    /**
     * The VideoForm is not kept in any field; it receives this MIDlet and messagesList.
     */
    public void playVideoMessage() {

        new VideoForm("video", this , messagesList);

    }

    public void recordVideoMessage() {

        new VideoRecordingForm("video", this , messagesList);

    }

    /**
     * Closes any previous player and shows the camera viewfinder inside cameraFrm. The form is
     * shown even if creating the player fails, in which case it has no viewfinder.
     */
    public void captureImage() {        

        // Errors while shutting down the old player are ignored so that a player already stopped
        // or closed does not block a new capture.
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex){}
        }
        // Removes the previous viewfinder item before a new one is appended.
        cameraFrm.deleteAll();

        try {

            player = Manager.createPlayer("capture://video");
            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");

            // Without a VideoControl the player is realized but never started and the form stays
            // empty.
            if (videoControl != null) {

                // USE_GUI_PRIMITIVE with a null argument returns an Item on MIDP, which is why the
                // cast to Item works here.
                cameraFrm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
                videoControl.setDisplayFullScreen(true);
                player.start();


            }

        } catch (IOException ex) {
            
            ex.printStackTrace();

        } catch (MediaException ex) {

            ex.printStackTrace();
            
        }
        
        display.setCurrent(cameraFrm);

    }    

    /**
     * Prepares a new audio recording but does not start it: resets the commands to Start only,
     * creates the capture player and points its RecordControl at a fresh buffer.
     */
    public void captureAudio() {

        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex){}
        }

        // The Stop, Play and Send fields hold the instances added by the previous recording, so
        // removing them clears that round's commands. Removing a command the form does not have
        // changes nothing.
        audioRecordFrm.addCommand(audioRecordStartCmd);
        audioRecordFrm.removeCommand(audioRecordStopCmd);
        audioRecordFrm.removeCommand(audioRecordPlayCmd);
        audioRecordFrm.removeCommand(audioRecordSendCmd);
        
        audioRecordFrm.deleteAll();
        audioRecordFrm.append("Press Start to start recording.");

        display.setCurrent(audioRecordFrm);

        // Waits one second on the calling thread after showing the form, before the capture player
        // is created.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            player = Manager.createPlayer("capture://audio");
            player.realize();

            recordControl = (RecordControl) player.getControl("javax.microedition.media.control.RecordControl");
            // The recording goes into memory rather than a file; stopAudioRecording and playback
            // read it back from this stream.
            output = new ByteArrayOutputStream();
            recordControl.setRecordStream(output);

        } catch (Exception ex) {
            audioRecordFrm.deleteAll();
            audioRecordFrm.append(ex.getMessage());
        }

    }    

    /**
     * Needs player and recordControl from captureAudio. Swaps Start for a new Stop command, then
     * starts the player and the recording.
     */
    public void startAudioRecording() {

        audioRecordFrm.deleteAll();
        audioRecordFrm.append("Recording started...");
        audioRecordFrm.append("Press Stop to stop recording.");

        audioRecordFrm.removeCommand(audioRecordStartCmd);
        // The field is replaced so that commandAction's identity check matches the Stop command
        // now on the form.
        audioRecordStopCmd = new Command("Stop", Command.SCREEN, 0);
        audioRecordFrm.addCommand(audioRecordStopCmd);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            player.start();

            // The content type is read after start so that playback can later create a player of
            // the same type for the recorded bytes.
            contentType = player.getContentType();

            recordControl.startRecord();
        } catch (MediaException ex) {
            audioRecordFrm.deleteAll();
            audioRecordFrm.append(ex.getMessage());
        }
    }    

    /**
     * Swaps Stop for new Play and Send commands, then ends the recording and releases the capture
     * player.
     */
    public void stopAudioRecording() {
        audioRecordFrm.deleteAll();
        audioRecordFrm.append("Recording stopped...");
        audioRecordFrm.append("Press Play to hear recorded message.");
        audioRecordFrm.append("Press Send to send recorded message.");
        
        audioRecordFrm.removeCommand(audioRecordStopCmd);
        // New instances each time, stored in the fields that commandAction and the next
        // captureAudio compare against.
        audioRecordPlayCmd = new Command("Play", Command.SCREEN, 0);
        audioRecordSendCmd = new Command("Send", Command.SCREEN, 1);
        audioRecordFrm.addCommand(audioRecordPlayCmd);        
        audioRecordFrm.addCommand(audioRecordSendCmd);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            recordControl.stopRecord();
            // commit completes the recording into output; until then the buffer may not hold
            // playable data.
            recordControl.commit();

            player.stop();
            player.close();
        } catch (Exception ex) {
            audioRecordFrm.deleteAll();
            audioRecordFrm.append(ex.getMessage());
        }
    }    

    /**
     * Plays the recorded bytes at full volume through a new player, which replaces the closed
     * capture player in the player field.
     */
    public void playAudioRecording() {

        audioRecordFrm.deleteAll();
        audioRecordFrm.append("Playing recorded audio...");

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            // toByteArray takes a copy, so playing leaves the buffer intact for the later upload.
            ByteArrayInputStream bis = new ByteArrayInputStream(output.toByteArray());
            player = Manager.createPlayer(bis, contentType);
            player.realize();

            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(100);            

            player.start();
        } catch (Exception ex) {
            audioRecordFrm.deleteAll();
            audioRecordFrm.append(ex.getMessage());
        }
    }    

    /**
     * Replays the in-memory recording at full volume, in the same way as playAudioRecording.
     */
    public void sendAudioRecording() {

        audioRecordFrm.deleteAll();
        audioRecordFrm.append("Playing recorded audio.  Press Send to send the recorded message.");

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(output.toByteArray());
            player = Manager.createPlayer(bis, contentType);
            player.realize();

            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(100);            

            player.start();
        } catch (Exception ex) {
            audioRecordFrm.deleteAll();
            audioRecordFrm.append(ex.getMessage());
        }
    }    

    /**
     * Validates the setup fields, saves them to fields and preferences, then shows the progress
     * screen and starts ProgressUpdater and LoginManager. Each failed check shows a modal alert
     * over setupFrm and returns before anything is saved.
     */
    private void login() {
        try {
            
            // Only blank input is rejected here; digits are not checked for a country code.
            if (mobileTxtFld.getString().trim().length() == 0) {
                showAlert("Please enter mobile number starting with country code", true, setupFrm);
                return;
            }

            if (serverTxtFld.getString().trim().length() == 0) {
                showAlert("Please enter server URL starting with http://", true, setupFrm);
                return;
            }

            // A value that parseInt cannot read throws, lands in the outer catch and is shown as
            // an alert. For example "4" is rejected and "5" passes.
            if (messageRefreshIntervalTxtFld.getString().trim().length() == 0
                    || Integer.parseInt(messageRefreshIntervalTxtFld.getString()) < 5) {
                showAlert("Please enter a value of 5 seconds or more for message refresh interval", true, setupFrm);
                return;
            }

            // Both ends are inclusive, so 0 and 100 are accepted and 101 is not.
            if (notificationSoundVolumeTxtFld.getString().trim().length() == 0
                    || Integer.parseInt(notificationSoundVolumeTxtFld.getString()) < 0
                    || Integer.parseInt(notificationSoundVolumeTxtFld.getString()) > 100) {
                showAlert("Please enter a value between 0 and 100 for notification sound volume", true, setupFrm);
                return;
            }

            // Accepts Y, y, N and n; an empty field fails both comparisons and is rejected.
            if (!forceWifiTxtFld.getString().equalsIgnoreCase("Y")
                    && !forceWifiTxtFld.getString().equalsIgnoreCase("n")) {
                showAlert("Please enter 'Y' or 'N' for Force WiFi option", true, setupFrm);
                return;
            }

            // save
            this.receiver = mobileTxtFld.getString();
            this.baseUrl = serverTxtFld.getString();
            this.messageRefreshInterval = Integer.parseInt(messageRefreshIntervalTxtFld.getString());
            this.notificationSoundVolume = Integer.parseInt(notificationSoundVolumeTxtFld.getString());
            this.forceWifi = forceWifiTxtFld.getString();            

            // A failed save is reported on setupFrm but does not stop the login; the new values
            // stay in the fields for this session.
            try {
                this.preferences.put("mobile", this.receiver);  
                this.preferences.put("base_url", this.baseUrl);  
                this.preferences.put("message_refresh_interval", String.valueOf(this.messageRefreshInterval));
                this.preferences.put("notification_sound_volume", String.valueOf(this.notificationSoundVolume));
                this.preferences.put("force_wifi", this.forceWifi);
                this.preferences.save();
            } catch (Exception ex) {
                setupFrm.append("Error saving preferences: " + ex.getMessage());
            }
            
            // The progress screen is shown before the threads start, so the Cancel command is
            // available while the login is in progress.
            display.setCurrent(progressFrm);

            // increment progress bar value            
            ProgressUpdater progressUpdater = new ProgressUpdater(this);
            progressUpdater.start();

            LoginManager loginManager = new LoginManager(this, baseUrl + "/api/login/" + receiver);
            loginManager.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            showAlert(ex.toString(), true, setupFrm);
        }
    }

    /**
     * Fetches one page of chats and rebuilds chatsList only when the first chat id differs from
     * lastChatId, playing a sound if an earlier load had succeeded.
     */
    public void refreshChats() {

        System.out.println("refresh chats called");
        
        String reply = null;
        try {
            try {
                reply = NetworkManager.getData(baseUrl + "/api/chats/" + receiver + "@c.us" + "?page=" + pageChat + "&page_size=" + MAX_CHATS, forceWifi);
            } catch (Exception ex) {
                ex.printStackTrace();
                // On a network failure the list shows just the error text, and resetting
                // lastChatId forces a full rebuild, without a sound, on the next successful fetch.
                chats.removeAllElements();
                chatsList.deleteAll();
                chatsList.append(ex.getMessage(), null);
                lastChatId = "";
                return;
            }

            JSONObject jsonObject = new JSONObject(reply);
            JSONArray jsonArray = jsonObject.getJSONArray("chats");

            // An empty array leaves the current list and lastChatId unchanged.
            if (jsonArray.length() > 0) {

                JSONObject json = jsonArray.getJSONObject(0);            

                // Only element 0 is compared, so a refresh whose first chat is unchanged is
                // skipped even if later entries differ.
                if (lastChatId.equals(json.getString("_id"))) {
                    return;
                }

                chats.removeAllElements();
                chatsList.deleteAll();

                // An empty lastChatId means this is the first load or a recovery from an error, so
                // no sound is played.
                if (!lastChatId.equals("")) {
                    playSound();
                }

                lastChatId = json.getString("_id");

                // Elements are added from last to first, so the response's element 0 becomes the
                // bottom row. chats and chatsList are filled in the same order to keep their
                // indexes aligned.
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    json = jsonArray.getJSONObject(i);
                    
                    Message msg = new Message();
                    msg.setId(json.getString("_id"));                    
                    msg.setSenderName(json.getString("senderName"));
                    msg.setSender(json.getString("sender"));                   
                    msg.setMessage(json.getString("message"));
                    msg.setUpdatedAt(json.getString("createdAt"));                

                    chats.addElement(msg);

                    String updatedAtDateString = msg.getUpdatedAt();

                    // Reorders a createdAt of the form "YYYY-MM-DDTHH:MM..." into "DD-MM-YY
                    // HH:MM". The string must be at least 16 characters long.
                    String msgDate = updatedAtDateString.substring(8, 10) + "-"
                            + updatedAtDateString.substring(5, 7) + "-"
                            + updatedAtDateString.substring(2, 4) + " "
                            + updatedAtDateString.substring(11, 16);

                    // Names are passed to Utility.truncate with 20 and message text with 160,
                    // keeping list rows short.
                    String data = "[" + Utility.truncate(msg.getSenderName(), 20) + "]" + "[" + msgDate + "]: " +
                            Utility.truncate(msg.getMessage(), 160);   

                    chatsList.append(data, null);
                }

            }

        } catch (JSONException je) {
            // A malformed reply is only logged; the list and lastChatId keep their previous state.
            je.printStackTrace();
        }

    }    

    /**
     * Fetches the selected chat's messages and rebuilds messagesList when the first message id
     * changes. Unlike refreshChats, an empty reply or any exception clears the list and resets
     * lastMessageId.
     */
    public void refreshMessages() {

        System.out.println("refresh messages called");
        
        String reply = null;
        try {

            try {
                reply = NetworkManager.getData(baseUrl + "/api/messages/" + receiver + "@c.us/" + selectedSender.getSender() + "?page=" + pageMessage + "&page_size=" + MAX_MESSAGES, forceWifi);
            } catch (Exception ex) {
                ex.printStackTrace();
                messages.removeAllElements();
                messagesList.deleteAll();
                messagesList.append(ex.getMessage(), null);
                lastMessageId = "";
                return;
            }

            JSONObject jsonObject = new JSONObject(reply);
            JSONArray jsonArray = jsonObject.getJSONArray("messages");

            if (jsonArray.length() > 0) {
                                
                JSONObject json = jsonArray.getJSONObject(0);                

                if (lastMessageId.equals(json.getString("_id"))) {
                    return;
                }

                messages.removeAllElements();
                messagesList.deleteAll();

                if (!lastMessageId.equals("")) {
                }
                
                lastMessageId = json.getString("_id");

                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    json = jsonArray.getJSONObject(i);

                    Message msg = new Message();
                    
                    // A message without senderName is shown as "Me".
                    if (json.has("senderName")) {
                        msg.setSenderName(json.getString("senderName"));
                    } else {
                        msg.setSenderName("Me");
                    }
                    msg.setId(json.getString("_id")); 
                    msg.setSender(json.getString("sender"));                    
                    msg.setMessage(json.getString("message"));
                    msg.setUpdatedAt(json.getString("createdAt"));                    
                    msg.setChatType(json.getString("chatType"));
                    
                    // image is optional, so messages without it keep whatever Message holds by
                    // default.
                    if (json.has("image")) {
                        msg.setImage(json.getString("image"));
                    }

                    messages.addElement(msg);

                    String updatedAtDateString = msg.getUpdatedAt();

                    String msgDate = updatedAtDateString.substring(8, 10) + "-"
                            + updatedAtDateString.substring(5, 7) + "-"
                            + updatedAtDateString.substring(2, 4) + " "
                            + updatedAtDateString.substring(11, 16);

                    String data = "[" + Utility.truncate(msg.getSenderName(), 20) + "]" + "[" + msgDate + "]: " +
                            Utility.truncate(msg.getMessage(), 160);   

                    messagesList.append(data, null);
                }
            } else {
                // An empty page clears the list, and the empty id lets the next non-empty reply
                // rebuild it.
                messages.removeAllElements();
                messagesList.deleteAll();
                lastMessageId = "";
            }

        } catch (Exception ex) {
            // Any failure here, including a bad JSON reply or a too-short createdAt, leaves a
            // single error row and resets the id.
            ex.printStackTrace();
            messages.removeAllElements();
            messagesList.deleteAll();
            messagesList.append(ex.getMessage(), null);
            lastMessageId = "";
            return;
        }

    }

    /**
     * Called when action should be handled
     * 
     * @param c
     *            the Command that was invoked
     * @param d
     *            the Displayable where the command was invoked
     */    
    public void commandAction(Command c, Displayable d) {
        
        // if in Exit state then abort
        if (c == exitCommand) {
            audioCanvas.cleanUp();
            notifyDestroyed();
            return;
        } // if in Back state then return back to previous state
        else if (c == backCommand) {
            audioCanvas.cleanUp();
            display.setCurrent(messagesList);
            return;
        }

        // notifyDestroyed does not call destroyApp, so it is called here first.
        if (c == exitCmd) {
            System.out.println("Exit command called");
            this.destroyApp(true);
            notifyDestroyed();
        } else if (c == cancelCmd) {
            // The progress value is set to its maximum of 100 and the user is returned to setupFrm
            // or chatsList according to isLoggedIn.
            progressBar.setValue(100);
            if (isLoggedIn == false) {
                display.setCurrent(setupFrm);
            } else {
                display.setCurrent(chatsList);
            }            
        } else if (c == backToSetupCmd) {
            display.setCurrent(setupFrm);
        } else if (d == chatsList) {
            if (c == List.SELECT_COMMAND) {                

                int index = chatsList.getSelectedIndex();
                // Relies on chats and chatsList having the same order. An error line has no chat.
                if (index < 0 || index >= chats.size()) {
                    return;
                }
                Message msg = (Message) chats.elementAt(index);
                selectedSender = new Sender(msg.getSender(), msg.getSenderName());

                messagesList.setTitle("[Chat with " + selectedSender.senderName + "]");
                display.setCurrent(messagesList);
                refreshMessages();
                
            }
        } else if (d == messagesList) {
            if (c == List.SELECT_COMMAND) {

                int index = messagesList.getSelectedIndex();
                if (index < 0 || index >= messages.size()) {
                    return;
                }
                Message msg = (Message) messages.elementAt(index);

                // The chatType string decides the action: "image" downloads, "audio" and "video"
                // use a local file or fetch one, and anything else shows the text in full.
                if (msg.getChatType().equals("image")) {
                    // For a message id "abc" this gives mediaFile "abc.jpg" and the URL
                    // ".../api/mediafile/abc.jpg".
                    mediaFile = msg.getId() + ".jpg";                    
                    String imageUrl = baseUrl + "/api/mediafile/" + mediaFile;

                    imageName = "Image from " + selectedSender.senderName;
                    display.setCurrent(progressFrm);
                    ProgressUpdater progressUpdater = new ProgressUpdater(this);
                    progressUpdater.start();

                    Download dl = new Download(imageUrl, this, imageName);
                    dl.start();

                } else if (msg.getChatType().equals("audio") || msg.getChatType().equals("video")) {
                    
                    try {

                        // Audio is stored as ".wav" in the music folder and video as ".3gp" in the
                        // videos folder, so the id "abc" with type audio gives ".../abc.wav".
                        if (msg.getChatType().equals("audio")) {
                            mediaFile = msg.getId() + ".wav";
                        } else if (msg.getChatType().equals("video")) {
                            mediaFile = msg.getId() + ".3gp";
                        }                        

                        String propertyName = null;
                        if (msg.getChatType().equals("audio")) {
                            propertyName = "fileconn.dir.music";
                        } else if (msg.getChatType().equals("video")) {
                            propertyName = "fileconn.dir.videos";
                        }

                        String filename = System.getProperty(propertyName) + mediaFile;

                        FileConnection filecon = (FileConnection) Connector.open(filename, Connector.READ);

                        // A missing file is fetched by MediaManager behind the progress screen; an
                        // existing file is played straight away.
                        if (!filecon.exists()) {
                            display.setCurrent(progressFrm);
                            ProgressUpdater progressUpdater = new ProgressUpdater(this);
                            progressUpdater.start();

                            MediaManager mediaManager = new MediaManager(this, msg.getChatType());
                            mediaManager.start();
                        } else {
                            if (msg.getChatType().equals("audio")) {
                                playAudioMessage();
                            } else if (msg.getChatType().equals("video")) {
                                playVideoMessage();
                            }
                            
                        }
                        filecon.close();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                } else {

                    // The detail form shows the full sender name and message text, without the
                    // truncation used in list rows, each part on its own line.
                    String updatedAtDateString = msg.getUpdatedAt();
                    String msgDate = updatedAtDateString.substring(8, 10) + "-"
                            + updatedAtDateString.substring(5, 7) + "-"
                            + updatedAtDateString.substring(2, 4) + " "
                            + updatedAtDateString.substring(11, 16);

                    String data = "[" + msg.getSenderName() + "]\n" + "[" + msgDate + "]: \n" +
                            msg.getMessage();

                    messageDetailFrm.deleteAll();
                    messageDetailFrm.append(data);
                    display.setCurrent(messageDetailFrm);


                }
            } else if (c == backCmd) {
                // Back from the message list returns to chatsList; the same command on the media
                // forms returns to messagesList.
                display.setCurrent(chatsList);
            } else if (c == replyCmd) {
                display.setCurrent(replyTxtBox);
            } else if (c == sendImage) {
                captureImage();
            } else if (c == sendAudio) {
                captureAudio();
            } else if (c == sendVideo) {
                recordVideoMessage();
            }
        } else if (d == audioFrm) {
            if (c == audioPlayCmd) {
                playAudioMessage();
            } else if (c == backCmd) {
                display.setCurrent(messagesList);
            }
        } else if (d == audioRecordFrm) {
            if (c == audioRecordStartCmd) {
                startAudioRecording();
            } else if (c == audioRecordStopCmd) {
                stopAudioRecording();
            } else if (c == audioRecordPlayCmd) {
                playAudioRecording();
            } else if (c == audioRecordSendCmd) {
                // Send uploads through AudioManager, which receives this MIDlet and the upload
                // URL.
                display.setCurrent(progressFrm);
                ProgressUpdater progressUpdater = new ProgressUpdater(this);
                progressUpdater.start();

                AudioManager audioManager = new AudioManager(this, baseUrl + "/api/upload/");
                audioManager.start();
            } else if (c == backCmd) {
                display.setCurrent(messagesList);
            }
        } else if (d == cameraFrm) {
            if (c == captureImageCmd) {
                
                display.setCurrent(progressFrm);
                ProgressUpdater progressUpdater = new ProgressUpdater(this);
                progressUpdater.start();

                // Capture hands over to CameraManager, which receives this MIDlet and the upload
                // URL.
                CameraManager cameraManager = new CameraManager(this, baseUrl + "/api/upload/");
                cameraManager.start();
                
            } else if (c == backCmd) {
                display.setCurrent(messagesList);
            }
        } else if (d == imageFrm) {
            if (c == saveCmd) {

                try {

                    Calendar cal = Calendar.getInstance();
                    // The fields are not zero-padded. For example, 14:05:09 gives a name starting
                    // NWA_14_5_9, and January appears as 1.
                    String imageFileName = "NWA_" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + "_" + String.valueOf(cal.get(Calendar.MINUTE)) + "_" + String.valueOf(cal.get(Calendar.SECOND)) + " " + String.valueOf(cal.get(Calendar.YEAR)) + "_" + String.valueOf(cal.get(Calendar.MONTH) + 1) + "_" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + ".jpg";
                    String url = System.getProperty("fileconn.dir.photos") + imageFileName;
                    FileConnection filecon = (FileConnection) Connector.open(url, Connector.READ_WRITE);

                    // An existing file with the same name is deleted so that create does not fail
                    // and the new bytes replace it.
                    if (filecon.exists()) {
                        filecon.delete();
                    }

                    filecon.create();
                    DataOutputStream os = filecon.openDataOutputStream();
                    os.write(imageData);
                    os.close();
                    filecon.close();

                    Alert alert = new Alert("Image Downloaded", "Image saved as " + imageFileName + " in phone memory > Images folder", null, AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);

                    // An Alert shown without a next screen returns to the screen that was current
                    // before it, here imageFrm.
                    display.setCurrent(alert);                    

                } catch (IOException ex) {
                    ex.printStackTrace();
                    showAlert(ex.toString(), true, imageFrm);
                }

            }
            if (c == backCmd) {
                display.setCurrent(messagesList);
            }
        } else if (d == messageDetailFrm) {
            if (c == backCmd) {
                display.setCurrent(messagesList);
            }
        } else if (d == replyTxtBox) {
            if (c == cancelSendCmd) {
                replyTxtBox.setString("");
                display.setCurrent(messagesList);
            } else if (c == sendCmd) {

                String msg = replyTxtBox.getString();
                System.out.println("sending message" + msg);
                // The message is built from receiver with "@c.us" and the selected chat's sender
                // id and name, so a chat must have been selected.
                Message message = new Message(null, receiver + "@c.us", selectedSender.getSender(), msg, 0, selectedSender.getSenderName(), "", "", "");

                // The post runs on the thread that delivered the command, and the text box is
                // cleared once it returns.
                NetworkManager.postData(baseUrl + "/api/messages/", message.toJSON(), forceWifi);

                replyTxtBox.setString("");
                display.setCurrent(messagesList);

            }
        } else if (d == setupFrm) {
            // Next runs all validation in login; the chat list appears only after LoginManager has
            // been started.
            if (c == nextCmd) {
                login();
            } else if (c == exitAppCmd) {
                this.destroyApp(true);
                notifyDestroyed();
            }
        }

    }

}
