/*
 * Plays short clips through a SoundPool and one music track at a time through a MediaPlayer.
 * initialize must run first, since it creates the pool and registers this object as the pool's
 * load listener. Clip loads run one at a time: loadClip starts a load only when none is in flight
 * and otherwise queues the clip, and each onLoadComplete call starts the next queued clip.
 * playMusic replaces the music state held in mediaPlayer, currentMusic and musicPlaying, and
 * stopMusic clears it. Volumes from 0 to 100 become linear gain on a 50 dB curve.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayDeque;

import mojo.util.EventTask;

/**
 * A sound engine that plays effects through a SoundPool and music through a MediaPlayer.
 */
@SuppressWarnings("deprecation")
public final class AndroidSoundEngine extends SoundEngine
    implements MediaPlayer.OnCompletionListener, SoundPool.OnLoadCompleteListener {

  /**
   * The pool used for caching sounds on the device.
   */
  private SoundPool soundPool;

  /**
   * Used for streaming music on the device.
   */
  private MediaPlayer mediaPlayer;

  /**
   * Linear gain applied to played clips, 1.f by default.
   */
  private float effectGain = 1.f;

  /**
   * Clips waiting to be loaded while another clip is still loading.
   */
  private final ArrayDeque<SoundEffect> pendingQueue = new ArrayDeque<SoundEffect>();

  /**
   * Indicates the current music loop that is playing.
   */
  private MusicTrack currentMusic;

  /**
   * Flag that indicates whether the lone media player is currently playing.
   */
  private boolean musicPlaying;

  /**
   * Indicates whether the pending queue is waiting for a clip to finish loading.
   */
  private boolean loading;

  @Override
  public boolean initialize() {
    soundPool = SDK.instance.createSoundPool();
    // The listener is registered before any load can start, so every finished load advances the
    // pending queue.
    soundPool.setOnLoadCompleteListener(this);
    return true;
  }

  @SuppressWarnings("deprecation")
  private void loadSample(SoundEffect clip) {

    // Runs with loading already true; the chain of onLoadComplete calls drives the rest of the
    // queue.
    AssetFileDescriptor afd = Platform.openFd(clip.path);
    if (afd == null) {
      // A completion is simulated when the asset cannot be opened, so the queue still advances;
      // the clip keeps soundId 0, which playClip skips.
      onLoadComplete(soundPool, 0, 0);
      return;
    }

    // The id is stored as soon as load returns, and the descriptor is closed once the pool has it.
    clip.soundId = soundPool.load(afd, 1);
    try {
      afd.close();
    } catch (Exception ignored) {
    }
  }

  @Override
  public void loadClip(SoundEffect clip) {
    synchronized (pendingQueue) {
      // One lock guards both the queue and the loading flag, which onLoadComplete also changes.
      if (loading) {
        pendingQueue.addLast(clip);
      } else {
        loading = true;
        loadSample(clip);
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void playClip(SoundEffect clip, int offset) {

    int id = clip.soundId;
    if (id == 0) {
      return;
    }

    int sid = clip.streamId;
    boolean looping = clip.looping;
    // A looping clip with a live stream is stopped first, so repeated starts do not stack endless
    // loops; only the newest stream id is kept.
    if ((sid != 0) && looping) {
      soundPool.stop(sid);
    }

    float gain = effectGain;
    // Loop count -1 repeats forever and 0 plays once. Gain is read at play time, so setEffectGain
    // affects only later plays.
    clip.streamId = soundPool.play(id, gain, gain, 0, looping ? -1 : 0, 1.f);
  }

  @Override
  public void stopClip(SoundEffect clip) {
    int sid = clip.streamId;
    if (sid != 0) {
      // The id is cleared first, so a second stopClip does nothing.
      clip.streamId = 0;
      soundPool.stop(sid);
    }
  }

  @Override
  public void setEffectGain(int gain) {
    effectGain = volumeToGain(gain);
  }

  @Override
  public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
    SoundEffect clip = null;
    synchronized (pendingQueue) {
      // One queued clip is taken and then loaded outside the lock; loading becomes false only when
      // the queue is empty. The id and status arguments are not read, so loadSample can call this
      // directly on failure.
      clip = pendingQueue.poll();
      if (clip == null) {
        loading = false;
      }
    }

    if (clip != null) {
      loadSample(clip);
    }
  }

  @Override
  public void poll() {
  }

  @Override
  public void pause() {
    if (mediaPlayer != null) {
      mediaPlayer.pause();
    }

    if (soundPool != null) {
      soundPool.autoPause();
    }
  }

  @Override
  public void resume() {
    if (mediaPlayer != null) {
      mediaPlayer.start();
    }

    if (soundPool != null) {
      soundPool.autoResume();
    }
  }

  @Override
  public void shutdown() {
    // The pool is nulled after release so that pause and resume skip it.
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }

    MusicTrack track = currentMusic;
    if (track != null) {
      SoundEngine.instance.stopMusic(track);
      currentMusic = null;
    }
  }

  @Override
  public void playMusic(MusicTrack track) {

    // Restarting the track that is already playing does nothing; a finished non-looping track has
    // musicPlaying false and starts again.
    if ((currentMusic == track) && musicPlaying) {
      return;
    }

    MusicTrack old = currentMusic;
    if (old != null) {
      SoundEngine.instance.stopMusic(old);
      currentMusic = null;
    }

    musicPlaying = false;

    AssetFileDescriptor afd = null;
    try {

      afd = Platform.openFd(track.path);
      if (afd == null) {
        return;
      }

      // Every track gets a fresh player, and only non-looping tracks get a completion listener.
      mediaPlayer = SDK.instance.createMediaPlayer();
      mediaPlayer.setLooping(track.looping);
      if (!track.looping) {
        mediaPlayer.setOnCompletionListener(this);
      }
      float gain = volumeToGain(musicVolume);
      mediaPlayer.setVolume(gain, gain);
      // The descriptor's offset and length select the asset's range inside the packaged file.
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();

      mediaPlayer.prepare();
      mediaPlayer.start();
      musicPlaying = true;
      // currentMusic is set only after start succeeds.
      currentMusic = track;

    } catch (Exception e) {
      // On any failure the partly built player is released and the descriptor closed, which leaves
      // no current track.
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
      if (afd != null) {
        try {
          afd.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  @Override
  public void stopMusic(MusicTrack track) {
    // do not remove music the caller doesn't own.
    if (track != currentMusic) {
      return;
    }

    MediaPlayer player = mediaPlayer;
    if (player == null) {
      return;
    }

    // Errors from stop or release are swallowed, and the fields are cleared either way.
    try {
      player.stop();
      player.release();
    } catch (Exception e) {
    }
    mediaPlayer = null;
    musicPlaying = false;
    currentMusic = null;
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    musicPlaying = false;
    MusicTrack track = currentMusic;
    if (track != null) {
      // The event is queued through EventTask with the track as source; currentMusic stays set.
      EventTask.dispatchEventLater(track, 1, null);
    }
  }

  private static float volumeToGain(int volume) {
    float gain;
    // 0 is forced to silence because the curve never reaches zero. Example: 100 gives 0 dB and
    // gain 1.0, 50 gives -25 dB and about 0.056, and 1 gives -49.5 dB and about 0.0034.
    if (volume == 0) {
      gain = 0;
    } else {
      float gain_db = 50.f - (volume * 50.f / 100.f);
      gain = (float) Math.pow(10.f, -gain_db / 20.f);
    }
    return gain;
  }

  @Override
  public void applyMusicVolume(int volume) {
    if (mediaPlayer == null) {
      return;
    }

    // This reads the static musicVolume, which SoundEngine.setMusicVolume assigns before calling
    // here.
    float gain = volumeToGain(musicVolume);
    mediaPlayer.setVolume(gain, gain);
  }
}
