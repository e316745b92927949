package com.nokia.mid.sound;

/**
 * Stand-in for the device's Nokia UI API (not the real library): no audio is played; play
 * prints one line to standard output and the state follows play and stop.
 */
public class Sound {

  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 5;

  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int SOUND_UNINITIALIZED = 3;

  private final int type;
  private final int length;
  private int state;

  public Sound(byte[] data, int type) {
    this.type = type;
    this.length = data.length;
    this.state = SOUND_STOPPED;
  }

  /**
   * Ignores loop, unlike the real class, which repeats.
   */
  public void play(int loop) {
    System.out.println("Sound: " + (this.type == FORMAT_WAV ? "wav" : "tone") + " of "
        + this.length + " bytes");
    this.state = SOUND_PLAYING;
  }

  public void stop() {
    this.state = SOUND_STOPPED;
  }

  public int getState() {
    return this.state;
  }
}
