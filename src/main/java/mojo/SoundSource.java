package mojo;

/**
 * AndroidSoundEngine reads looping only when playback starts, so changing it does not affect a
 * sound that is already playing.
 */
public abstract class SoundSource extends EventSource {
  protected boolean looping;

  /**
   * Starts playback of this source.
   */
  public abstract void start();

  /**
   * Starts the source at the specified position. By default the position is ignored.
   *
   * @param position the position to begin playback at
   */
  public void startAt(int position) {
    start();
  }

  /**
   * Stops playback of this source.
   */
  public abstract void stop();

  /**
   * Sets whether this source will be looped when played.
   */
  public final void setLooping(boolean looping) {
    this.looping = looping;
  }
}
