package mojo.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import cloud.CloudServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import mojo.EventListener;
import mojo.Font;
import mojo.GameActivity;
import mojo.GameBase;
import mojo.IntRect;
import mojo.Platform;
import mojo.PooledNode;
import mojo.digest.DigestState;
import mojo.iap.Product;
import mojo.iap.PurchaseEvent;
import mojo.iap.PurchaseService;
import mojo.widget.Container;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile screen and its cloud session, against the cloud stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static CloudServer server;
	private final ProfileScreen screen = ProfileScreen.instance;
	private final SocialSession session = SocialSession.instance;
	private final ArrayList<Object[]> events = new ArrayList<>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void handleEvent(int code, Object source, Object data) {
			events.add(new Object[] { code, data });
		}
	};


	@BeforeClass
	public static void startServer() throws Exception {
		server = CloudServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		Platform.activity = Robolectric.buildActivity(GameActivity.class).get();
		Field network = Platform.class.getDeclaredField("connectivityManager");
		network.setAccessible(true);
		network.set(null, Platform.activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The game and its style screen are the program's; these bare ones carry the defaults.
		new GameBase() {
			@Override
			public PooledNode createScene(int id) {
				return null;
			}
		}.initialize();
		new ScreenBase() {
		};
		Font font = new PlainFont();
		ScreenBase.menuFont = ScreenBase.hintFont = font;
		ScreenBase.buttonFont = ScreenBase.boxFont = font;
		GameBase.viewWidth = 800;
		GameBase.viewHeight = 480;
		// Opened as the options menu opens it; it logs on by itself.
		GameBase.instance.attachActivity(screen);
		for (int i = 0; i < 30; i++) {
			GameBase.instance.nextFrame();
		}
		settle();
	}

	@After
	public void tearDown() {
		// Left as a transition leaves it, so the next test opens it afresh.
		screen.setPaused(false);
	}

	/** Runs the game thread's posted tasks until no request is in flight (a popup ending "..."). */
	private void settle() throws Exception {
		Method run = Platform.class.getDeclaredMethod("runPendingTasks");
		run.setAccessible(true);
		for (int idle = 0, i = 0; idle < 3 && i < 1000; i++) {
			Thread.sleep(10);
			run.invoke(null);
			boolean busy = screen.rootLayer == screen.popup && screen.popup.text.endsWith("...");
			idle = busy ? 0 : idle + 1;
		}
	}

	private UsernameField field(String name) throws Exception {
		Field f = ProfileScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (UsernameField) f.get(screen);
	}

	private String shown(String name) throws Exception {
		Field text = Class.forName("mojo.widget.TextLabel").getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(field(name).panel.children[1]);
	}

	/** Taps a field and types the entry into the text dialog that it opens. */
	private void enter(String name, String entry) throws Exception {
		field(name).panel.dispatchEvent(0, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(entry);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settle();
	}

	@Test
	public void logonShowsTheNameAndANewNameIsSentAndShownBack() throws Exception {
		assertTrue(session.isSessionValid());
		assertEquals(session.userName, shown("nameField"));
		enter("nameField", "Neo");
		assertEquals("Neo", session.userName);
		assertEquals("Neo", shown("nameField"));
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		String name = session.userName;
		enter("nameField", "");
		assertEquals(name, session.userName);
		assertEquals(name, shown("nameField"));
		assertEquals("This username is not available", screen.popup.text);
		// The refusal counts as a client error: the session has to be renewed.
		assertFalse(session.isSessionValid());
	}

	@Test
	public void theRequestNoncesFirstKeyIsTheHashOfTheWholeSeed() throws Exception {
		// a seed shorter than a block, as the device id and time are: the key hashes all of it
		byte[] seed = "device-1234567890".getBytes(StandardCharsets.ISO_8859_1);
		DigestState pool = new DigestState(seed, 8);
		pool.copyState();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(seed), pool.key);
	}

	@Test
	public void theInGamePromptAnswersEnterWithItsTextAndBackWithCancel() throws Exception {
		PromptDialog prompt = new PromptDialog("Username", "Neo", 20);
		prompt.task.addListener(recorder);
		GameBase.instance.attachActivity(prompt);
		for (int i = 0; i < 30; i++) {
			GameBase.instance.nextFrame();
		}
		// A tap on the text box focuses it, then typing and Enter answer.
		Container content = (Container) prompt.rootLayer.children[0];
		IntRect box = content.children[content.count - 1].getMeasuredSize();
		prompt.onAxis(box.left + box.right / 2, box.top + box.bottom / 2);
		prompt.onChar('s');
		prompt.onChar('\r');
		prompt.advance(2);
		assertEquals(0, events.get(0)[0]);
		assertEquals("Neos", events.get(0)[1]);
		assertEquals(1, events.get(1)[0]);
		assertNull(events.get(1)[1]);
	}

	@Test
	@Config(qualifiers = "notouch-qwerty")
	public void withoutATouchscreenTheNameOpensTheInGamePromptAndTypedLettersReachIt() throws Exception {
		// the device's keys, as the view hands a configuration to the platform
		Platform.setConfiguration(Platform.activity.getResources().getConfiguration());
		try {
			String name = session.userName;
			field("nameField").panel.dispatchEvent(0, null);
			for (int i = 0; i < 30; i++) {
				GameBase.instance.nextFrame();
			}
			PromptDialog prompt = (PromptDialog) GameBase.instance.getCurrentActivity();
			prompt.task.addListener(recorder);
			for (char c : "Neo\r".toCharArray()) {
				GameBase.instance.sendChar(c);
			}
			assertEquals(0, events.get(0)[0]);
			assertEquals(name + "Neo", events.get(0)[1]);
		} finally {
			// the other tests' platform has read no configuration
			Field config = Platform.class.getDeclaredField("configuration"), flags = Platform.class.getDeclaredField("configFlags");
			config.setAccessible(true);
			flags.setAccessible(true);
			config.set(null, null);
			flags.set(null, 0);
		}
	}

	@Test
	public void aKnownPromoCodeGrantsItsProductAndAnUnknownOneShowsTheError() throws Exception {
		Product product = new Product();
		product.id = product.sku = "tier1";
		product.title = "Tier 1";
		Product.all = new Product[] { product };
		PurchaseService billing = Platform.getPurchaseService();
		billing.connected = true;
		billing.addListener(recorder);
		// the stand-in knows no code by itself: the test gives it one
		Field codes = CloudServer.class.getDeclaredField("codes");
		codes.setAccessible(true);
		((java.util.Map<String, String>) codes.get(server)).put("WELCOME", "tier1");

		enter("promoField", "WELCOME");
		assertEquals("Promocode Accepted\nTier 1", screen.popup.text);
		assertEquals(5, events.get(0)[0]);
		PurchaseEvent granted = ((PurchaseEvent[]) events.get(0)[1])[0];
		assertTrue(granted.isSuccess());
		assertEquals("tier1", granted.productId);

		enter("promoField", "NOSUCHCODE");
		assertEquals("Cannot Redeem Promocode", screen.popup.text);
		assertEquals(1, events.size());
		billing.removeListener(recorder);
	}
}
