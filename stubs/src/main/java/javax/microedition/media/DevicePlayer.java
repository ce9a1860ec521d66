// Stand-in for the phone's media devices, which MicroEmulator lacks (no camera, microphone or
// sound card is used). One player is the camera (capture://video: a viewfinder, snapshots as JPEG
// frames it draws, recording as such frames), the microphone (capture://audio: records a silent
// WAV as long as the recording lasted) or the speaker (a stream: prints what it plays, with its
// volume, on standard output; a video stream also has a picture item).
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

class DevicePlayer implements Player, VolumeControl, VideoControl, RecordControl {

    static final String CAMERA = "capture://video";
    static final String MICROPHONE = "capture://audio";
    private static final int SAMPLES_PER_MS = 8; // 8 kHz, 8-bit mono

    private final String type;
    private final byte[] data;
    private final boolean camera;
    private int state = UNREALIZED;
    private int level = 100;
    private boolean muted;
    private int frames;
    private OutputStream recordStream;
    private long recordStart = -1;
    private long recordedMs;

    /** A capture device's locator, or the type of the stream the speaker plays. */
    DevicePlayer(String locatorOrType, byte[] data) {
        camera = CAMERA.equals(locatorOrType);
        this.type = camera ? "video/x-motion-jpeg" : MICROPHONE.equals(locatorOrType) ? "audio/x-wav" : locatorOrType;
        this.data = data;
    }

    public Control getControl(String name) {
        String control = name.substring(name.lastIndexOf('.') + 1);
        boolean speaker = data != null;
        if (control.equals("VolumeControl") && speaker
                || control.equals("VideoControl") && (camera || speaker && type.startsWith("video"))
                || control.equals("RecordControl") && !speaker) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public void realize() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        state = Math.max(state, REALIZED);
    }

    public void prefetch() {
        realize();
        state = Math.max(state, PREFETCHED);
    }

    public void start() {
        prefetch();
        state = STARTED;
        if (data != null) {
            System.out.println("Speaker: playing " + type + ", " + data.length + " bytes, volume " + (muted ? 0 : level));
        }
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state != CLOSED) {
            state = Math.min(state, REALIZED);
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    /** The viewfinder, or the video's picture: an lcdui item with a frame. */
    public Object initDisplayMode(int mode, Object arg) {
        byte[] jpeg = frame();
        return new ImageItem(null, Image.createImage(jpeg, 0, jpeg.length), ImageItem.LAYOUT_CENTER, null);
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public byte[] getSnapshot(String imageType) {
        return frame();
    }

    /** Draws the next frame, bars that move from frame to frame, as JPEG bytes. */
    private byte[] frame() {
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(30, 60, 90));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(230, 200, 60));
        g.fillRect((frames++ * 10) % 160, 0, 20, 120);
        g.fillRect(0, 50, 160, 20);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", jpeg);
        } catch (IOException ex) {
            throw new IllegalStateException(ex.toString());
        }
        return jpeg.toByteArray();
    }

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        recordStart = System.currentTimeMillis();
    }

    public void stopRecord() {
        if (recordStart >= 0) {
            recordedMs += System.currentTimeMillis() - recordStart;
            recordStart = -1;
        }
    }

    /** Writes the recording into the record stream: JPEG frames, two a second, or a silent WAV. */
    public void commit() throws IOException {
        stopRecord();
        if (camera) {
            for (long ms = 0; ms <= recordedMs; ms += 500) {
                recordStream.write(frame());
            }
        } else {
            int samples = (int) (recordedMs * SAMPLES_PER_MS);
            recordStream.write("RIFF".getBytes());
            writeInt(36 + samples, 4);
            recordStream.write("WAVEfmt ".getBytes());
            writeInt(16, 4);
            writeInt(1, 2); // PCM
            writeInt(1, 2); // mono
            writeInt(SAMPLES_PER_MS * 1000, 4);
            writeInt(SAMPLES_PER_MS * 1000, 4); // bytes a second
            writeInt(1, 2); // bytes a sample
            writeInt(8, 2); // bits a sample
            recordStream.write("data".getBytes());
            writeInt(samples, 4);
            for (int i = 0; i < samples; i++) {
                recordStream.write(128); // silence in 8-bit PCM
            }
        }
        recordStream.flush();
        recordedMs = 0;
    }

    private void writeInt(int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            recordStream.write(value >> (8 * i) & 0xff);
        }
    }
}
