package com;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** Base class for the supported types of audio files. */
public class AudioFile2 {

  static public interface AudioFormat {
    public AudioFile2 create();
    public String[] getSupportedExtensions();
  }

  /**
   * Order matters. If two factories claim the same extension, the later one wins in
   * formatsByExtension, and supportedExtensions lists that extension twice.
   */
  public static AudioFormat[] formats = {
      AacAudioFile.getFactory(), AmrAudioFile.getFactory(), Mp3AudioFile.getFactory(), WavAudioFile.getFactory()
  };

  public static HashMap<String, AudioFormat> formatsByExtension = new HashMap<String, AudioFormat>();

  public static ArrayList<String> supportedExtensions = new ArrayList<String>();

  public File file = null;

  public ProgressListener progressListener = null;

  // static constructor
  static {
    // Runs once when the class loads, so both lookups are filled before open can be called.
    for(AudioFormat format : formats) {
      for(String extension : format.getSupportedExtensions()) {
        supportedExtensions.add(extension);
        formatsByExtension.put(extension, format);
      }
    }
  }

  /**
   * Factory: return an instance of AudioFile2 chosen by the extension of
   * the file pointed to by filename. If no supported type is found with a
   * matching extension, null is returned.
   * @throws FileNotFoundException if the file does not exist
   */
  public static AudioFile2 open(String filename, ProgressListener listener) throws IOException {

    // see if the file type is a supported extension
    File file = new File(filename);
    if (!file.exists()) {
      throw new FileNotFoundException(filename);
    }

    // The lookup uses the text after the last dot, lowercased. "Song.Final.MP3" gives "mp3", and
    // ".mp3" gives tokens "" and "mp3". "song." splits to just "song", since trailing empty tokens
    // are dropped, so it returns null.
    String[] tokens = file.getName().toLowerCase().split("\\.");

    // return null if no extension was found
    if (tokens.length < 2) {
      return null;
    }

    AudioFormat format = formatsByExtension.get(tokens[tokens.length - 1]);

    if (format == null) {
      return null;
    }

    // The listener is attached before setFile, so any setFile override already sees it.
    AudioFile2 result = format.create();
    result.setProgressListener(listener);
    result.setFile(file);

    return result;
  }

  public void setFile(File file) throws IOException {
    this.file = file;
  }

  /**
   * The base class does nothing; subclasses supply the real processing.
   */
  public void process(File outPath, int startTime, int endTime) throws IOException {
    // no-op
  };

  /**
   * throw null raises a NullPointerException. These getters work only where a subclass overrides
   * them.
   */
  public int getAvgBitrateKbps() {
    throw null;
  }

  public String getFiletype() {
    throw null;
  }

  public int[] getFrameGains() {
    throw null;
  }

  public int getNumFrames() {
    throw null;
  }

  public int getSampleRate() {
    throw null;
  }

  public int getSamplesPerFrame() {
    throw null;
  }

  public interface ProgressListener {
    /**
     * Receives progress feedback while an audio file is processed.
     * @param fractionComplete the part of the work done so far
     */
    boolean onProgress(double fractionComplete);
  };

  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }


}
