// Stand-in for javax.microedition.media.control.RecordControl of JSR-135, which no registry
// serves: the members the client calls. DevicePlayer implements it for the camera and microphone.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
