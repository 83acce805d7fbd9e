package mojo.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import host.Start;
import java.io.BufferedReader;
import java.io.StringReader;
import mojo.GameBase;
import mojo.Platform;
import mojo.widget.Container;
import mojo.widget.PanelContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The data's about screen (a MenuScreen), reached from the main menu in the started program. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutScreenTest {
	@Test
	public void aboutBuildsItsLinesAndLinkOpensItAndGoesBack() throws Exception {
		// Accept the terms if they show; keypad on, down to ABOUT (START, UPGRADES, OPTIONS,
		// ABOUT) and choose it.
		String keys = "wait 450\nkey DPAD_RIGHT\nwait 60\nkey DPAD_CENTER\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_CENTER\nwait 30\nquit\n";
		assertEquals(MenuScreen.class.getName(), Start.run(new BufferedReader(new StringReader(keys))));

		// The title, the two lines and the one link ("Website"), whose panel carries its icon.
		MenuScreen about = (MenuScreen) GameBase.instance.getCurrentActivity();
		Container content = (Container) about.rootLayer.children[0];
		assertEquals(4, content.count);
		PanelContainer link = (PanelContainer) content.children[3];
		assertEquals(2, link.count);

		// Choosing the link opens it in the browser; back returns to the main menu.
		link.onKey(7);
		Intent browser = shadowOf(Platform.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/", browser.getDataString());
		about.advance(2);
		assertEquals("app.ui.MainMenuScreen", GameBase.instance.getCurrentActivity().getClass().getName());
	}
}
