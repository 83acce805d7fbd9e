package mojo;

public final class SoundEffect extends SoundSource {

  /**
   * The id used for loading the clip into the sound pool.
   */
  int soundId;

  /**
   * The stream id used for stopping playback of the clip.
   */
  int streamId;

  /**
   * The asset path of the sound. (See {@link Platform#openFd})
   */
  String path;

  /**
   * Loading starts at construction. Until soundId is nonzero, which can wait behind earlier loads,
   * start and startAt do nothing in AndroidSoundEngine.
   */
  SoundEffect(String path) {
    this.path = path;
    SoundEngine.instance.loadClip(this);
  }

  @Override
  public final void start() {
    SoundEngine.instance.playClip(this, 0);
  }

  @Override
  public final void startAt(int position) {
    SoundEngine.instance.playClip(this, position);
  }

  @Override
  public final void stop() {
    SoundEngine.instance.stopClip(this);
  }
}
