// Stand-in for javax.microedition.media.control.VideoControl of JSR-135, which no registry
// serves: the members the client calls. DevicePlayer implements it for the camera and for video.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
