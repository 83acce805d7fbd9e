package mojo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

/**
 * A version-specific Android SDK class.
 * <p>This SDK offers an abstraction layer to various SDK
 * classes across different versions.
 */
public class SDK {
	public static int apiLevel;
	public static SDK instance;

	/**
	 * Loading by name keeps classes that use newer APIs off devices that lack them. Any failure
	 * yields null.
	 */
	private static SDK create(String className) {
		try {
			return (SDK) Class.forName(className).newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public static void detect() {
		SDK specific;
		apiLevel = Build.VERSION.SDK_INT;

		// Checked from newest down, so each device gets the highest matching class. Below 14 the
		// base class is used.
		if (apiLevel >= 21) {
			specific = create("mojo.SDK21");

		} else if (apiLevel >= 19) {
			specific = create("mojo.SDK19");

		} else if (apiLevel >= 16) {
			specific = create("mojo.SDK16");

		} else if (apiLevel < 14) {
			specific = new SDK();

		} else specific = create("mojo.SDK14");

		instance = specific;
	}

	/**	Creates the appropriate view for handling events and triggering the update calls.		*/
	public GameSurfaceView createSystemUi(Context context) {
		return new ThreadedGameView(context);
	}

	public void applyPolicy(android.app.Activity activity) {
		// Permits everything, so StrictMode does not flag disk or network calls on the main
		// thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	public void setImmersive(View info, boolean flag) {

	}

	public void onShow() {
		//nothing to do
	}

	public void onHide() {

	}

	public SoundPool createSoundPool() {
		// Up to 7 streams on stream type 3, AudioManager.STREAM_MUSIC, with quality 0.
		return new SoundPool(7, 3, 0);
	}

	public MediaPlayer createMediaPlayer() {
		MediaPlayer music = new MediaPlayer();
		music.setAudioStreamType(AudioManager.STREAM_MUSIC);
		return music;
	}
}
