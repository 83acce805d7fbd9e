package mojo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.net.Request;
import mojo.store.AbstractGamesService;
import mojo.store.GamesService;
import mojo.iap.PurchaseService;
import mojo.iap.billing.PlayBillingService;
import mojo.util.BitArrays;
import mojo.util.StringCodec;

/**
 * Static bridge to the activity, assets, storage and device configuration; attachActivity() sets
 * the activity and assets that init() and the loaders use.
 */
public final class Platform extends PlatformBase {
	// properties
	static int configFlags, deviceFlags, configMask, configMaskFilter;
	public static String versionName, installer, signatureHash, apkPath;
	public static long installTime;
	public static GameSurfaceView gameView;
	public static GameActivity activity;
	public static boolean licensed;
	public static GameBase viewport;
	
	static AssetManager assets;
	private static HashMap<String,String> settings;
	private static Resources resources;
	private static Configuration configuration;
	private static ConnectivityManager connectivityManager;
	private static MessageDigest messageDigest;
	/**
	 * Phantom references are enqueued after their object becomes unreachable; the map keeps each
	 * reference itself reachable so it can be enqueued.
	 */
	private final static ReferenceQueue refQueue = new ReferenceQueue();
	private final static HashMap<Reference,Cleanup> cleanupMap = new HashMap();
	/**
	 * pendingSwap is kept the same length as pending so runPendingTasks can copy the whole queue
	 * into it.
	 */
	private static Base[] pending = new Base[8];
	private static Base[] pendingSwap = new Base[8];
	private static int pendingCount;
	private final static HashMap<Integer,byte[]> hashes = new HashMap();
	/**
	 * saveState renames and loadState reads under this lock, so a read does not overlap the file
	 * swap.
	 */
	public static final Object[] lock = new Object[0]; // for saving state
	
	public static int hashOf(Object obj) {
		return obj.hashCode();
	}

	/**
	 * Creates a new String from the given char array.
	 */
	public static String charsToString(char[] chars, int length) {
		return new String(chars, 0, length);
	}

	/**
	 * Creates a music track or sound effect object for the given type.
	 */
	public static SoundSource createSound(int type, String path) {
		switch (type) {
		case 0:
			return new MusicTrack(path);
		case 1:
			return new SoundEffect(path);
		default:
			return null;
		}
	}

	public static Request sendRequest(HttpRequest request,
			HttpResponse response) {
		return new UrlFetcher(request, response);
	}

	/**
	 * Creates text input dialog.
	 */
	public static DialogBase showTextInput(String prompt, String defaultValue,
			int maxLength) {
		return TextInputDialog.show(prompt, defaultValue, maxLength);
	}

	/**
	 * Initializes the platform.
	 */
	static void init() {
		// initialize OpenGL and mesh buffers
		Gl.init();
		// Mesh setup creates GL buffers, so it must follow Gl.init().
		Renderer.initMeshes();
		
		GameActivity activity = Platform.activity;
		String pkg = activity.getPackageName();
		PackageManager pm = activity.getPackageManager();
		
		// get package info
		try {
			licensed = isLicensed(pm);
			PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			versionName = info.versionName;
			installTime = info.firstInstallTime;
			installer = pm.getInstallerPackageName(pkg);
			apkPath = pm.getApplicationInfo(pkg, 0).sourceDir;
			Signature[] signs = info.signatures;
			if (signs != null && signs.length > 0) {
				byte[] sign = signs[0].toByteArray();
				String hash = StringCodec.toHex(md5(sign, sign.length));
				signatureHash = hash;
			}
		} catch (Exception e) {
		}

		// load internal settings file
		settings = new HashMap();
		loadSettings(activity, settings);
		// The id is generated once and persisted; if the save fails, a new id is made on the next
		// launch.
		String udid = settings.get("net.hexage.udid");
		if (udid == null) { // if first run
			udid = UUID.randomUUID().toString();
			settings.put("net.hexage.udid", udid);
			saveSettings(activity, settings);
		}
		
		// Falls back to the settings file's modification time, which on a first run is when it was
		// just written.
		if (installTime == 0) {
			File f = activity.getFileStreamPath("settings");
			if (f.exists())
				installTime = f.lastModified();
		}
		Platform.udid = udid;
		Platform.deviceModel = Build.MODEL;
		
		// Unlicensed builds must match the expected signature hash and come from an installer
		// whose package name starts with one of the two prefixes; otherwise the activity is
		// finished.
		if (!licensed && !"719ed6613f886cd052eb298dac3d80be".equals(signatureHash))
			activity.finish(); // stop execution

		if (!licensed) {
			// disallow other install sources
			boolean playInstall = installer != null
				&& (installer.startsWith("com.android")
				|| installer.startsWith("com.google"));
			if (!playInstall)
				activity.finish(); // stop execution
		}
		
		// Hardware volume keys then control the music stream.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, pkg) == PackageManager.PERMISSION_GRANTED) {
			connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		// initialize language
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// Chinese is split by script: traditional for a Hant tag or TW, HK, MO; simplified
		// otherwise. Other languages keep the plain code, e.g. "de".
		if (language.startsWith("zh")) {
			String country = locale.getCountry();
			if (locale.toString().contains("Hant") || "TW".equals(country)
					|| "HK".equals(country) || "MO".equals(country)) {
				language = "zh_Hant";
			} else {
				language = "zh_Hans";
			}
		}
		languageCode = language;
		
		// initialize config bitfield
		deviceFlags = 27202;
		UiModeManager modeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
		// TV mode sets 8 and clears 0x2000 and 0x4000 from the base set.
		if (modeManager != null && modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			deviceFlags |= 8;
			deviceFlags &= ~0x2000;
			deviceFlags &= ~0x4000;
		}
		if (GameActivity.isTv)
			deviceFlags |= 0x1000;
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
			deviceFlags |= 0x20;
		boolean hasAccelerometer = false;
		// The accelerometer feature constant exists only from API level 8; older devices query the
		// sensor directly.
		if (SDK.apiLevel >= 8) {
			hasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		} else {
			SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
		}
		if (hasAccelerometer)
			deviceFlags |= 0x100;
		if (deviceModel.startsWith("R800")) {
			deviceFlags |= 8;
		}
		updateConfig();
		
		// Runs after languageCode is set, since loadStrings reads it through getLanguage().
		Localizer.loadStrings();
		
		ImageLoader.nativeInit();
		imageLoader = new ImageLoader();
	}

	public static void setVolumeLevel(int type, int value) {
		switch (type) {
		case 0:
			SoundEngine.setMusicVolume(value);
			break;
		case 1:
			SoundEngine.setEffectVolume(value);
			break;
		}
	}

	public static void setConfiguration(Configuration config) {
		configuration = config;
		updateConfig();
	}

	public static void registerCleanup(Object obj, Cleanup task) {
		cleanupMap.put(new PhantomReference(obj, refQueue), task);
	}

	public static void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
        activity.startActivity(intent);
	}

	public static void logWarning(String msg, Throwable ex) {
		Log.w("GameEngine", msg, ex);
	}

	public static void logWarning(Throwable ex) {
		Log.w("GameEngine", ex);
	}

	public static void postRunnable(Base task) {
		synchronized (Platform.class) {
			// On a full queue both arrays double, e.g. 8 to 16 slots.
			if (pending.length == pendingCount) {
				Base[] copy = new Base[pendingCount * 2];
				copyObjects(pending, 0, copy, 0, pendingCount);
				pending = copy;
				pendingSwap = new Base[pendingCount * 2];
			}
			pending[pendingCount++] = task;
		}
	}

	static void attachActivity(GameActivity activity) {
		Platform.activity = activity;
		assets = activity.getAssets();
		resources = activity.getResources();
		configuration = resources.getConfiguration();
		Manifest.load();
		System.loadLibrary("mojo");
	}

	public static void copyBytes(byte[] a, int aStart, byte[] b, int bStart,
			int count) {
		System.arraycopy(a, aStart, b, bStart, count);
	}

	public static void copyChars(char[] a, int aStart, char[] b, int bStart,
			int count) {
		System.arraycopy(a, aStart, b, bStart, count);
	}

	public static void copyInts(int[] a, int[] b, int count) {
		System.arraycopy(a, 0, b, 0, count);
	}

	public static void copyObjects(Object[] a, int aStart, Object[] b,
			int bStart, int count) {
		System.arraycopy(a, aStart, b, bStart, count);
	}

	/**
	 * Returns true if specified configuration flag is set.
	 */
	public static boolean hasFlag(int flag) {
		// flag is a bit index, e.g. hasFlag(5) tests 0x20.
		return (configFlags & (1 << flag)) != 0;
	}

	/**
	 * Loads name-value pairs from the "settings" file in the application's
	 * files directory.
	 */
	private static boolean loadSettings(Context context,
			HashMap<String, String> settings) {
		FileInputStream file = null;
		try {
			file = context.openFileInput("settings");
			DataInputStream stream = new DataInputStream(file);
			// Format: a short entry count, then name and value pairs in modified UTF-8. Returns
			// false on a missing or unreadable file; pairs read before an error stay in the map.
			int size = stream.readShort();
			for (int i = 0; i < size; i++) {
				String name = stream.readUTF();
				String value = stream.readUTF();
				settings.put(name, value);
			}
			return true;
		} catch (Exception ex) {
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	private static boolean isLicensed(PackageManager pm) {
		// check for build date and USB debugging
		if (GameActivity.isTv && System.currentTimeMillis() < 1562523429010L)
			return true;
		if (!"1".equals(Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ADB_ENABLED))) // USB Debugging: Off
			return false;
		if (System.currentTimeMillis() < 1562102229010L)
			return true;

		// check signature of the companion package
		try {
			Signature[] s = pm.getPackageInfo("net.hexage.hello",
					PackageManager.GET_SIGNATURES).signatures;
			// A missing package throws, which returns false.
			return s != null
				&& "719ed6613f886cd052eb298dac3d80be".equals(StringCodec.toHex(md5(s[0].toByteArray(),
					s[0].toByteArray().length)));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns true if lang is one of the comma-separated language codes in list.
	 */
	public static boolean languageMatches(String lang, String list) {
		for (int j = 0, k, n = list.length(); j <= n; j = k + 1) {
			k = list.indexOf(',', j);
			if (k == -1) k = n;
			if (k - j == lang.length() && list.regionMatches(j, lang, 0, k - j)) return true;
		}
		return false;
	}

	/**
	 * Compares two objects.
	 */
	public static boolean safeEquals(Object a, Object b) {
		if (a == b)
			return true;
		return a != null && b != null && a.equals(b);
	}

	/**
	 * Writes to specified file in the application's files directory. Returns
	 * true if the operation was successful, otherwise returns false.
	 */
	private static boolean writeFile(String name, byte[] data, int length) {
		FileOutputStream file = null;
		try {
			file = activity.openFileOutput(name, Context.MODE_PRIVATE);
			file.write(data, 0, length);
			file.close();
			return true;
		} catch (Exception ex) {
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Computes MD5 hash of given bytes.
	 */
	public static byte[] md5(byte[] data, int count) {
		// One digest instance is shared; digest() resets it for the next call. Returns null when
		// MD5 is unavailable.
		if (messageDigest == null) {
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				return null;
			}
		}
		messageDigest.update(data, 0, count);
		return messageDigest.digest();
	}

	public static int getVolumeLevel(int type) {
		switch (type) {
		case 0:
			return SoundEngine.musicVolume;
		case 1:
			return SoundEngine.effectVolume;
		}
		// Unknown types report 100.
		return 100;
	}

	public static int identityHash(Object obj) {
		return System.identityHashCode(obj);
	}

	public static ByteReader loadAsset(String path) {
		try {
			// Reads the whole asset into memory, sized by available(); any failure yields null.
			InputStream is = assets.open(path, AssetManager.ACCESS_STREAMING);
			byte[] data;
			try {
				data = new byte[is.available()];
				readFully(is, data, data.length);
			} finally {
				is.close();
			}
			return Manifest.findEntry(path, new ByteReader(data, 0, data.length));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Updates platform configuration from config objects.
	 */
	public static void updateConfig() {
		Configuration config = configuration;
		if (config == null)
			return;

		// hardware keyboard check
		int keyboard = config.keyboard == Configuration.KEYBOARD_QWERTY ? 16 : 0;
		// A QWERTY keyboard adds 16; configMask bits count only where configMaskFilter allows.
		int flags = (configMask & configMaskFilter) | deviceFlags | keyboard;
		int previous = configFlags;
		// A change is acted on only after the first computation, when previous is nonzero.
		configFlags = flags;

		// cleanup and reinit on change
		if (previous != 0 && previous != flags)
			ReleaseTask.schedule();
	}

	/**
	 * Writes name-value pairs to the "settings" file in the application's
	 * files directory.
	 */
	private static void saveSettings(Context context,
			HashMap<String, String> settings) {
		FileOutputStream file = null;
		try {
			file = context.openFileOutput("settings", Context.MODE_PRIVATE);
			DataOutputStream stream = new DataOutputStream(file);
			// Same layout loadSettings reads: count as a short, then key and value pairs.
			stream.writeShort(settings.size());
			Iterator itr = settings.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = settings.get(key);
				stream.writeUTF(key);
				stream.writeUTF(value);
			}
			stream.flush();
		} catch (Exception ex) {
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Writes given data to persistent storage through a temporary file,
	 * unless the same data was already written.
	 */
	public static void saveState(byte[] data, int length) {
		// Key 0 matches file "0"; the cached digest comes from the last load or save, so unchanged
		// data is not rewritten.
		byte[] hash = hashes.get(0);
		boolean changed = hash == null || !BitArrays.arrayEquals(hash, md5(data, length));
		if (!changed)
			return; // already written

		// Writes to "0.tmp" first so a failed write leaves the previous "0" intact.
		String tempName = 0 + ".tmp";
		boolean success = writeFile(tempName, data, length);
		if (!success) // failed to write to storage
			return;

		cacheHash(data, length);

		File oldFile = activity.getFileStreamPath("" + 0);
		File newFile = activity.getFileStreamPath(tempName);
		synchronized (Platform.lock) {
			// If renaming over the existing file fails, the old file is deleted and the rename
			// retried.
			if (!newFile.renameTo(oldFile)) {
				oldFile.delete();
				newFile.renameTo(oldFile);
			}
		}
	}

	/**
	 * Opens a file descriptor to an asset. If successful, returns non-null
	 * handle to the file descriptor, otherwise returns null.
	 */
	static AssetFileDescriptor openFd(String path) {
		try {
			return assets.openFd(path);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns device UDID.
	 */
	public static String getUdid() {
		return udid;
	}

	/**
	 * Returns object description. If the object is null, returns the string
	 * "null".
	 */
	public static String toStringSafe(Object obj) {
		if (obj == null)
			return "null";
		return obj.toString();
	}

	private static ImageLoader imageLoader;
	private static String udid;
	private static String deviceModel;
	private static String languageCode;

	public static Sprite3 decodeImage(byte[] data, int length) {
		// decodeBuffer returns 0 on success; any other result gives null.
		boolean success = imageLoader.decodeBuffer(data, 0, length) == 0; // success
		return !success ? null : imageLoader.uploadTexture();
	}

	/**
	 * Returns device model string.
	 */
	public static String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Decodes image from file and returns the uploaded texture, or null if
	 * loading failed.
	 */
	public static Sprite3 loadImage(String path) {
		boolean success = imageLoader.loadFile(path);
		return !success ? null : imageLoader.uploadTexture();
	}

	/**
	 * Caches the MD5 hash of the given saved state data.
	 */
	private static void cacheHash(byte[] data, int length) {
		byte[] digest = md5(data, length);
		hashes.put(0, digest);
	}

	/**
	 * Returns current language code.
	 */
	public static String getLanguage() {
		return languageCode;
	}

	/**
	 * Logs an informational message.
	 */
	public static void logInfo(String msg) {
		Log.i("GameEngine", msg);
	}

	/**
	 * Returns the time, in milliseconds since January 1, 1970 GMT, when the
	 * application was first installed. In case the time could not be determined
	 * due to some reason, this method returns 0.
	 */
	public static long getInstallTime() {
		return installTime;
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void onStop() {
	}

	public static void onDestroy() {
	}

	public static void requestExit() {
		gameView.requestExit();
	}

	/**
	 * Returns the current system time, as long value, in milliseconds.
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Runs the cleanup tasks for all collected objects.
	 */
	public static void collect() {
		System.gc();
		// Runs the cleanup task for every reference the collector has enqueued, removing it from
		// the map.
		while (true) {
			Reference ref = refQueue.poll();
			if (ref == null)
				break;
			Cleanup task = cleanupMap.remove(ref);
			task.run();
			ref.clear();
		}
		updateConfig();
	}

	/**
	 * Runs pending main-thread tasks at beginning of each frame.
	 */
	static void runPendingTasks() {
		// Tasks are copied out under the lock and run outside it, so a task may post new tasks;
		// those run on the next call.
		if (pendingCount == 0)
			return;
		int count;
		Base[] newPending;
		synchronized (Platform.class) {
			count = pendingCount;
			newPending = pendingSwap;
			copyObjects(pending, 0, newPending, 0, count);
			// Slots are cleared so finished tasks are not kept reachable.
			for (int i = 0; i < count; i++)
				pending[i] = null;
			pendingCount = 0;
		}
		for (int i = 0; i < count; i++) {
			newPending[i].run();
			newPending[i] = null;
		}
	}

	public static boolean isNetworkAvailable() {
		// Null when ACCESS_NETWORK_STATE was not granted at init, so this reports false.
		if (connectivityManager == null)
			return false;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null)
			return false;
		return info.isConnectedOrConnecting();
	}

	public static AbstractGamesService getGamesService() {
		return GamesService.getInstance();
	}

	public static PurchaseService getPurchaseService() {
		return PlayBillingService.getInstance();
	}

	/**
	 * Tries to read the saved state, returns null if it failed.
	 */
	public static byte[] loadState() {
		try {
			File fileA = activity.getFileStreamPath("" + 0);

			if (fileA.exists()) {
				synchronized (Platform.lock) {
					FileInputStream fis = activity.openFileInput("" + 0);
					try {
						byte[] data = new byte[(int) fileA.length()];
						readFully(fis, data, data.length);
						// Caching the hash lets saveState skip writing identical data.
						cacheHash(data, data.length);

						return data;
					} finally {
						fis.close();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the width of the screen view in pixels.
	 */
	public static int getScreenWidth() {
		return GameSurfaceView.screenWidth;
	}

	/**
	 * Returns the height of the screen view in pixels.
	 */
	public static int getScreenHeight() {
		return GameSurfaceView.screenHeight;
	}

	/**
	 * Returns the screen scaling factor.
	 */
	public static float getScreenScale() {
		return GameSurfaceView.screenDpi;
	}

	/**
	 * Reads up to the given number of bytes from the stream. Returns the
	 * number of bytes actually read.
	 */
	private static int readFully(InputStream in, byte[] data, int length)
			throws IOException {
		int countA;
		int offset = 0;
		while (length > 0) {
			// A read may return fewer bytes than asked, hence the loop; -1 ends it early.
			countA = in.read(data, offset, length);
			if (countA != -1) {
				length -= countA;
				offset += countA;
			} else {
				break;
			}
		}
		return offset;
	}
}
