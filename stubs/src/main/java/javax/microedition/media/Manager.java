/*
 * Stand-in for the phone's media engine (JSR-135 Manager): its speaker and its microphone. It
 * replaces MicroEmulator's own Manager, which this jar goes ahead of on the class path. Nothing is
 * heard: a player prints what it plays and takes as long as the media lasts, then ends it; the
 * microphone records silence. file:/// locators read the phone's drives: 0: and 4: are the folders
 * 0 and 4 under the folder that the system property phone.drives names (default: drives).
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stream players hold their whole media in memory and only time it: start sleeps a thread for the
 * remaining milliseconds, and stop or close bump a run counter so a stale thread reports nothing.
 */
public final class Manager {
  private static final String CAPTURE = "capture://audio";
  private static final String FILE = "file:///";

  public static Player createPlayer(String locator) throws IOException, MediaException {
    if (locator.equals(CAPTURE)) return new StandInPlayer(locator, null);
    if (!locator.startsWith(FILE)) throw new MediaException("unsupported locator " + locator);
    String path = locator.substring(FILE.length()).replaceFirst(":", "");
    return createPlayer(new FileInputStream(new File(System.getProperty("phone.drives", "drives"), path)), locator);
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    if (stream == null) throw new IllegalArgumentException("no stream");
    ByteArrayOutputStream media = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = stream.read(buffer)) > 0;) media.write(buffer, 0, n);
    stream.close();
    return new StandInPlayer(type, media.toByteArray());
  }

  /**
   * JSR-135 throws IllegalArgumentException for a note outside 0 to 127 or a non-positive
   * duration; this stub checks neither.
   */
  public static void playTone(int note, int duration, int volume) throws MediaException {
    System.out.println("speaker: tone " + note + ", " + duration + " ms, volume " + volume);
  }

  /** A player: the speaker for media, the microphone for capture://audio (media null). */
  private static final class StandInPlayer implements Player, RecordControl, VolumeControl {
    private final String what;
    private final byte[] media;
    private final Vector listeners = new Vector();
    private long left;
    private long startedAt = -1;
    private int run;
    private boolean closed;
    private int level = 100;
    private OutputStream recordStream;
    private long recordingSince;

    StandInPlayer(String what, byte[] media) {
      this.what = what;
      this.media = media;
      if (media != null) left = length(media);
    }

    /** The media's milliseconds: a WAV's frames by its frame rate, other data at 16,000 bytes a second. */
    private static long length(byte[] media) {
      try {
        AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(media));
        return (long) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
      } catch (Exception notWav) {
        return media.length * 1000L / 16000;
      }
    }

    public synchronized void start() {
      if (closed || media == null || startedAt >= 0) return;
      System.out.println("speaker: " + what + ", " + media.length + " bytes, " + length(media) + " ms");
      startedAt = System.currentTimeMillis();
      final int thisRun = ++run;
      final long time = left;
      new Thread() {
        public void run() {
          play(thisRun, time);
        }
      }.start();
    }

    private void play(int thisRun, long time) {
      try {
        Thread.sleep(time);
      } catch (InterruptedException e) {
        return;
      }
      Vector notified;
      synchronized (this) {
        if (run != thisRun) return; // stopped or closed meanwhile
        startedAt = -1;
        left = length(media);
        notified = (Vector) listeners.clone();
      }
      for (int i = 0; i < notified.size(); i++)
        ((PlayerListener) notified.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(length(media)));
    }

    public synchronized void stop() {
      if (startedAt < 0) return;
      left = Math.max(0, left - (System.currentTimeMillis() - startedAt));
      startedAt = -1;
      run++;
    }

    public synchronized void close() {
      closed = true;
      startedAt = -1;
      run++;
    }

    public void addPlayerListener(PlayerListener listener) {
      listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
      listeners.removeElement(listener);
    }

    public Control getControl(String type) {
      if (type.endsWith("VolumeControl") || (media == null && type.endsWith("RecordControl"))) return this;
      return null;
    }

    public Control[] getControls() {
      return new Control[] { this };
    }

    public void setRecordStream(OutputStream stream) {
      recordStream = stream;
    }

    public void startRecord() {
      recordingSince = System.currentTimeMillis();
    }

    /** Writes the silence recorded since startRecord as a WAV: 8 kHz, 8-bit, mono. */
    public void commit() throws IOException {
      long ms = System.currentTimeMillis() - recordingSince;
      byte[] silence = new byte[(int) (ms * 8)];
      Arrays.fill(silence, (byte) 0x80);
      AudioFormat format = new AudioFormat(8000f, 8, 1, false, false);
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
          AudioFileFormat.Type.WAVE, recordStream);
      System.out.println("microphone: " + ms + " ms recorded");
    }

    /**
     * JSR-135 clamps the level to 0 to 100; this stub keeps any value.
     */
    public int setLevel(int level) {
      return this.level = level;
    }

    public int getLevel() {
      return level;
    }

    /**
     * Ignored, unlike JSR-135; isMuted below always gives false.
     */
    public void setMute(boolean mute) {
    }

    public boolean isMuted() {
      return false;
    }

    public void realize() {
    }

    public void prefetch() {
    }

    public void deallocate() {
    }

    public long setMediaTime(long now) {
      return TIME_UNKNOWN;
    }

    public long getMediaTime() {
      return TIME_UNKNOWN;
    }

    public long getDuration() {
      return TIME_UNKNOWN;
    }

    public synchronized int getState() {
      // A new player reports PREFETCHED, where JSR-135 starts it UNREALIZED.
      return closed ? CLOSED : startedAt >= 0 ? STARTED : PREFETCHED;
    }

    public String getContentType() {
      return what;
    }

    /**
     * Ignored: each start plays the media through once, unlike JSR-135.
     */
    public void setLoopCount(int count) {
    }
  }
}
