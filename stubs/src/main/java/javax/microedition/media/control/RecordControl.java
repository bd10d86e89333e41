/*
 * Stand-in for JSR-135's RecordControl, part of the phone's media engine: the members that
 * VoCo's CreateRecord calls. The microphone of javax.microedition.media.Manager implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
  void setRecordStream(OutputStream stream);

  void startRecord();

  void commit() throws IOException;
}
