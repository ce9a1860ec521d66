// Stand-in for javax.microedition.media.Manager: MicroEmulator's own returns no player for a
// locator and players without controls. This one stands before microemu-midp on the class path and
// hands out the phone's devices as DevicePlayer: the camera, the microphone and the speaker.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals(DevicePlayer.CAMERA) || locator.equals(DevicePlayer.MICROPHONE)) {
            return new DevicePlayer(locator, null);
        }
        throw new MediaException("No device for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new DevicePlayer(type, bytes.toByteArray());
    }
}
