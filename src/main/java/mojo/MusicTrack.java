package mojo;

/**
 * In AndroidSoundEngine only one track plays at a time, and starting another stops the current
 * one.
 */
public final class MusicTrack extends SoundSource {

  /**
   * The path used to load assets from the platform.
   */
  String path;

  MusicTrack(String path) {
    this.path = path;
  }

  @Override
  public void start() {
    SoundEngine.instance.playMusic(this);
  }

  @Override
  public void stop() {
    SoundEngine.instance.stopMusic(this);
  }
}
