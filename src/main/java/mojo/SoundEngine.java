package mojo;

public abstract class SoundEngine {

  public static SoundEngine instance;

  /**
   * Volumes run from 0 to 100. AndroidSoundEngine maps 100 to full gain and 0 to silence.
   */
  public static int musicVolume = 100;

  public static int effectVolume = 100;

  /**
   * Uses OpenSL only from API level 14 and only if it initializes; otherwise it falls back to
   * AndroidSoundEngine, whose initialize result is not checked. This must run before the other
   * static methods here, since they all use instance.
   */
  static void createEngine() {
    SoundEngine engine = null;
    if (SDK.apiLevel >= 14) {
      SoundEngine openSl = new SoundEngineSL();
      if (!openSl.initialize()) {
        Platform.logInfo("Failed to initialize OpenSL");
      } else {
        engine = openSl;
      }
    }

    if (engine == null) {
      engine = new AndroidSoundEngine();
      engine.initialize();
    }
    instance = engine;
  }

  /**
   * Repeating the current volume skips the engine call. The static field is updated first, so an
   * engine can read musicVolume instead of the argument.
   */
  static void setMusicVolume(int volume) {
    if (musicVolume == volume) {
      return;
    }
    musicVolume = volume;
    instance.applyMusicVolume(volume);
  }

  static void releaseEngine() {
    instance.shutdown();
  }

  static void setEffectVolume(int volume) {
    if (effectVolume == volume) {
      return;
    }
    effectVolume = volume;
    instance.setEffectGain(volume);
  }

  static void pauseEngine() {
    instance.pause();
  }

  static void resumeEngine() {
    instance.resume();
  }

  /**
   * Initialize the engine.
   *
   * @return return true if successful, false otherwise.
   */
  public abstract boolean initialize();

  /**
   * Suspends the engine.
   */
  public abstract void pause();

  /**
   * Resumes the engine after a call to {@link #pause}
   */
  public abstract void resume();

  /**
   * Shutdown the sound engine.
   */
  public abstract void shutdown();

  /**
   * Polls the engine.
   */
  public abstract void poll();

  /**
   * Entrypoint to load a sound clip into memory.
   */
  public abstract void loadClip(SoundEffect clip);

  /**
   * Entrypoint to start playback of a sound clip.
   *
   * @param clip The clip to playback.
   */
  public abstract void playClip(SoundEffect clip, int startTime);

  /**
   * Entrypoint to stop playback of a sound.
   *
   * @param clip The clip to stop.
   */
  public abstract void stopClip(SoundEffect clip);

  /**
   * Starts playback of a music track.
   *
   * @param track The music track to play.
   */
  public abstract void playMusic(MusicTrack track);

  /**
   * Stops playback of a music track.
   */
  public abstract void stopMusic(MusicTrack track);

  /**
   * Sets the gain for clips played afterwards.
   */
  public abstract void setEffectGain(int gain);

  /**
   * Applies the current music gain to the current track.
   */
  public abstract void applyMusicVolume(int volume);
}
