package host;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.games.e_2;
import com.google.android.gms.games.j;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import app.ui.Launcher;
import game.entity.LayerDef;
import mojo.GameBase;
import mojo.GameSurfaceView;
import mojo.IntRect;
import mojo.screen.GameScreen;
import mojo.widget.Container;
import mojo.widget.Popup;
import mojo.widget.Screen;
import mojo.widget.TextField;
import mojo.widget.Widget;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README.md): runs the launcher activity under Robolectric, the host. It
 * creates the activity, fires the surface callbacks at 800x480, lets the render thread run its
 * frames while the main looper idles, and turns the lines typed on standard input into the events
 * the activity receives:
 *   tap X Y     a touch down at X, Y and up three frames later
 *   drag X0 Y0 X1 Y1  a touch down at X0, Y0 that moves to X1, Y1 over some frames and lifts there
 *   click X Y [right]  a mouse button (the left one, or the right) pressed at X, Y and released
 *   key CODE    a key press and release (a number, or a KeyEvent name such as DPAD_DOWN)
 *   back        the back key
 *   text WORDS  types WORDS into the text dialog that shows and presses its OK; cancel presses its cancel
 *   look        prints the widgets that show: class, bounds (surface px) and text
 *   wait N      N frames
 *   quit        ends the run
 * It prints each change of the current screen, the program's log lines, what the games screens
 * show and the links the program opens (browser URL). At the end of the
 * input it runs until the main menu (or the terms that a first start shows before it) has shown,
 * then a few frames more, and exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final String MAIN_MENU = "app.ui.MainMenuScreen";
	private static final String TERMS = "mojo.screen.TermsScreen";
	private static final String EOF = new String("EOF");
	private static final String USAGE = "? tap X Y, drag X0 Y0 X1 Y1, click X Y [right], key CODE, back, text WORDS, cancel, look, wait N, quit";

	/**
	 * With arguments (the start command runs it in Maven's JVM), runs the start in a JVM of its
	 * own that has them as options and inherits the standard streams; without, runs the start.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			StringBuilder classPath = new StringBuilder();
			for (URL url : ((URLClassLoader) Start.class.getClassLoader()).getURLs()) {
				classPath.append(Paths.get(url.toURI())).append(File.pathSeparator);
			}
			List<String> command = new ArrayList<>();
			command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
			command.addAll(Arrays.asList(args));
			command.addAll(Arrays.asList("-cp", classPath.toString(), Start.class.getName()));
			System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
		}
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		run(new BufferedReader(new InputStreamReader(System.in)));
	}

	/**
	 * Runs the start with the commands read from in, then pauses the activity and ends its render
	 * thread; returns the current screen's class name. Fails when a thread of the program stops.
	 */
	public static String run(BufferedReader in) throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Start start = new Start();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> start.stopped = new RuntimeException(
				"the start stopped on " + thread.getName(), ex));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null; ) lines.add(line);
			} catch (Exception ex) {
			}
			lines.add(EOF);
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
		try {
			return start.drive(lines);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	private volatile RuntimeException stopped;
	private String screen;
	private boolean menuShown;

	private String drive(BlockingQueue<String> lines) throws Exception {
		// the outside parts' stand-ins: the cloud server, the Play Store's billing (unpaid) and the
		// games services' achievements, those of the data's table (datagen: achievement0, 1 and 2 steps)
		CloudServer cloud = CloudServer.start();
		PlayStore.bind(new IInAppBillingService.Stub());
		e_2.g.define("achievement0", 1, 1);
		e_2.g.define("achievement1", 1, 2);
		// the device's media player: every track plays (Robolectric's needs to be told so)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the game's files (save and settings) from the last start: each run gets a new data directory
		copy(KEPT, RuntimeEnvironment.getApplication().getFilesDir());
		controller = Robolectric.buildActivity(Launcher.class).setup();
		Launcher activity = launcher = controller.get();
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);

		for (String line; stopped == null && !ended(); ) {
			line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line == null) {
				idle();
				continue;
			}
			if (line == EOF) {
				// until the main menu or the terms have shown (or a minute), then some frames for the last input
				for (long end = System.currentTimeMillis() + 60000; !menuShown
						&& stopped == null && !ended() && System.currentTimeMillis() < end; ) frames(1);
				frames(30);
				break;
			}
			String[] word = line.trim().split("\\s+");
			System.out.println("> " + line.trim());
			if (word[0].equals("quit")) break;
			try {
				switch (word[0]) {
				case "tap":
					// a finger's tap: down for a few frames, then up
					touch(activity, MotionEvent.ACTION_DOWN, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
					frames(3);
					touch(activity, MotionEvent.ACTION_UP, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
					break;
				case "drag":
					// a finger's drag: down, a move each frame for ten frames, up where it ends
					float x0 = Float.parseFloat(word[1]), y0 = Float.parseFloat(word[2]);
					float x1 = Float.parseFloat(word[3]), y1 = Float.parseFloat(word[4]);
					touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
					frames(3);
					for (int i = 1; i <= 10; i++) {
						touch(activity, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
						frames(1);
					}
					touch(activity, MotionEvent.ACTION_UP, x1, y1);
					break;
				case "click":
					// a mouse's click: the left button (or the right one) pressed, released three frames later
					if (word.length > 3 && !word[3].equals("right")) {
						System.out.println(USAGE);
						break;
					}
					mouse(activity, MotionEvent.ACTION_BUTTON_PRESS, word,
						word.length > 3 ? MotionEvent.BUTTON_SECONDARY : MotionEvent.BUTTON_PRIMARY);
					frames(3);
					mouse(activity, MotionEvent.ACTION_BUTTON_RELEASE, word, 0);
					break;
				case "text":
				case "cancel":
					// the text dialog's OK with the words typed in its box, or its cancel
					AlertDialog dialog = textDialog();
					if (dialog == null) {
						System.out.println("? no text dialog shows");
						break;
					}
					if (word[0].equals("text"))
						((EditText) shadowOf(dialog).getView()).setText(line.trim().substring(4).trim());
					dialog.getButton(word[0].equals("text") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
					break;
				case "look":
					look();
					break;
				case "key":
					key(activity, keyCode(word[1]));
					break;
				case "back":
					key(activity, KeyEvent.KEYCODE_BACK);
					break;
				case "wait":
					frames(Integer.parseInt(word[1]));
					break;
				case "":
					break;
				default:
					System.out.println(USAGE);
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException | NoSuchFieldException ex) {
				System.out.println(USAGE);
			}
		}
		if (ended()) System.out.println("ended: the game closed (frame " + GameBase.frameCount + ")");
		if (stopped == null) {
			// leaves the screen as the device would (the game saves on pause), then ends the
			// render thread as GameActivity.onDestroy does before it ends the process
			controller.pause();
			((GameSurfaceView) view).onDestroy();
		}
		idle();
		cloud.stop();
		if (stopped != null) throw stopped;
		copy(activity.getFilesDir(), KEPT);
		return screen;
	}

	/** Where the game's files stay between starts (the start command sets it under the build directory). */
	private static final File KEPT = new File(System.getProperty("start.files", "target/files"));

	/** Copies the files with their times, as a device keeps them (the settings' time is the install time). */
	private static void copy(File from, File to) throws java.io.IOException {
		File[] files = from.listFiles();
		if (files == null) return;
		to.mkdirs();
		for (File file : files) {
			if (file.isFile()) java.nio.file.Files.copy(file.toPath(), new File(to, file.getName()).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	private Launcher launcher;
	private ActivityController<Launcher> controller;
	private String shown = "";

	/** Idles the main looper and prints the load step, the music and the current screen when they change. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// The games stand-in's sign-in screen (request 29442) is answered: the local player signs in.
		// As on a device, the game is paused while that screen shows and resumed after its result.
		IntentForResult started = launcher == null ? null : shadowOf(launcher).peekNextStartedActivityForResult();
		// So are its achievements and leaderboard screens (29443): each prints what it shows.
		if (started != null && (started.requestCode == 29442 || started.requestCode == 29443)) {
			shadowOf(launcher).getNextStartedActivityForResult();
			if (started.requestCode == 29442) System.out.println("sign-in screen: the local player signs in");
			else gamesScreen(started.intent);
			controller.pause();
			shadowOf(launcher).receiveResult(started.intent, android.app.Activity.RESULT_OK, new android.content.Intent());
			controller.resume();
		}
		// the links the program opens: the device's browser shows them
		for (Intent intent; launcher != null && (intent = shadowOf(launcher).getNextStartedActivity()) != null; )
			if (Intent.ACTION_VIEW.equals(intent.getAction())) System.out.println("browser " + intent.getDataString());
		GameBase game = GameBase.instance;
		try {
			Object step = game == null ? null : read(game, "loadStep");
			Object engine = mojo.SoundEngine.instance;
			Object music = engine == null || !(Boolean) read(engine, "musicPlaying") ? null : read(read(engine, "currentMusic"), "path");
			String now = "load step " + step + "\nmusic " + music;
			for (String line : now.split("\n"))
				if (!Arrays.asList(shown.split("\n")).contains(line) && !line.endsWith("null"))
					System.out.println(line);
			shown = now;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		mojo.Activity current = game != null && game.activity != null ? game.getCurrentActivity() : null;
		String name = current != null ? current.getClass().getName() : null;
		if (name != null && !name.equals(screen)) {
			screen = name;
			menuShown |= name.equals(MAIN_MENU) || name.equals(TERMS);
			System.out.println("screen " + name + " (frame " + GameBase.frameCount + ")");
		}
	}

	/** Prints what the games stand-in's achievements screen or leaderboard screen (one, or all) shows. */
	private void gamesScreen(Intent intent) {
		if (intent.getAction().endsWith("SHOW_ACHIEVEMENTS")) {
			System.out.println("achievements screen:");
			com.google.android.gms.games.a.b_2 list = e_2.g.a(launcher).b();
			for (int i = 0; i < list.a(); i++) {
				com.google.android.gms.games.a.a_2 achievement = list.b(i);
				System.out.println("  " + achievement.b() + (achievement.k() == 0 ? " unlocked" : " locked")
					+ (achievement.c() == 1 ? " " + achievement.l() + "/" + achievement.h() : ""));
			}
			return;
		}
		String id = intent.getStringExtra("id");
		System.out.println("leaderboard screen" + (id == null ? "s:" : " " + id + ":"));
		int count = 0;
		synchronized (j.scores) {
			for (java.util.Map.Entry<String, Long> score : j.scores.entrySet())
				if (id == null || id.equals(score.getKey())) {
					System.out.println("  " + score.getKey() + " " + score.getValue());
					count++;
				}
		}
		if (count == 0) System.out.println("  no scores");
	}

	/** Prints the widgets of the current screen that show (with a popup over it) and the text dialog over them. */
	private void look() throws ReflectiveOperationException {
		mojo.Activity current = GameBase.instance.getCurrentActivity();
		System.out.println("look " + current.getClass().getName());
		// each screen paints its layer (a Screen): a menu screen its root layer, which is the popup when one shows
		for (Class<?> type = current.getClass(); type != mojo.Activity.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || !Screen.class.isAssignableFrom(field.getType())
						|| type == GameScreen.class && field.getName().equals("popup")) continue;
				field.setAccessible(true);
				look((Widget) field.get(current), "  ");
			}
		}
		AlertDialog dialog = textDialog();
		if (dialog != null) System.out.println("  dialog \"" + shadowOf(dialog).getTitle()
			+ "\" text \"" + ((EditText) shadowOf(dialog).getView()).getText() + "\" [OK] [CANCEL]");
	}

	/** The Android dialog with a text box that shows (TextInputDialog's), or null. */
	private static AlertDialog textDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && shadowOf(dialog).getView() instanceof EditText ? dialog : null;
	}

	/** Prints a widget that shows, with its bounds in surface pixels and its text, then its children. */
	private static void look(Widget widget, String indent) throws ReflectiveOperationException {
		if (widget == null || !widget.isVisible()) return;
		IntRect at = widget.getMeasuredSize();
		int x = at.left * 800 / GameBase.viewWidth, y = at.top * 480 / GameBase.viewHeight;
		int w = at.right * 800 / GameBase.viewWidth, h = at.bottom * 480 / GameBase.viewHeight;
		if (widget instanceof Popup) {
			// a popup draws the layer beneath, then itself over the whole view with its text
			look(((Popup) widget).content, indent);
			System.out.println(indent + widget.getClass().getName() + " 0,0 800x480 \""
				+ ((Popup) widget).text.replace("\n", "\\n") + "\"");
			return;
		}
		if (w <= 0 || h <= 0) return;
		String text = widget instanceof TextField ? ((TextField) widget).getText() : null;
		for (Class<?> type = widget.getClass(); text == null && type != Widget.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
				field.setAccessible(true);
				if ((text = (String) field.get(widget)) != null) break;
			}
		}
		// a board slot or the info panel shows a perk: its name
		for (Field field : widget.getClass().getDeclaredFields()) {
			if (text != null || field.getType() != LayerDef.class) continue;
			field.setAccessible(true);
			LayerDef perk = (LayerDef) field.get(widget);
			if (perk != null) text = perk.owner.name;
		}
		System.out.println(indent + widget.getClass().getName() + " " + x + "," + y + " " + w + "x" + h
			+ (text == null ? "" : " \"" + text.replace("\n", "\\n") + "\""));
		if (widget instanceof Container) {
			Container container = (Container) widget;
			for (int i = 0; i < container.count; i++) look(container.children[i], indent + "  ");
		}
	}

	/** The value of a private field of the program's, for the lines the run prints. */
	private static Object read(Object target, String name) throws ReflectiveOperationException {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Waits n frames of the render thread, at most n/10 seconds and 5 more. */
	private void frames(int n) throws Exception {
		int target = GameBase.frameCount + n;
		long end = System.currentTimeMillis() + 5000 + n * 100L;
		while (GameBase.frameCount < target && stopped == null && !ended() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(5);
		}
		idle();
	}

	/** True once the game has ended: its render thread has let go of GL (GameSurfaceView.destroyGl). */
	private static boolean ended() throws ReflectiveOperationException {
		Field terminated = GameSurfaceView.class.getDeclaredField("terminated");
		terminated.setAccessible(true);
		return terminated.getBoolean(null);
	}

	private static void touch(Launcher activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A mouse button event (SOURCE_MOUSE) at X, Y, with the buttons held after it. */
	private static void mouse(Launcher activity, int action, String[] word, int buttons) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = Float.parseFloat(word[1]);
		at.y = Float.parseFloat(word[2]);
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { at }, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		activity.dispatchGenericMotionEvent(event);
		event.recycle();
	}

	private static void key(Launcher activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static int keyCode(String name) throws Exception {
		if (name.matches("\\d+")) return Integer.parseInt(name);
		if (!name.startsWith("KEYCODE_")) name = "KEYCODE_" + name.toUpperCase();
		return KeyEvent.class.getField(name).getInt(null);
	}
}
