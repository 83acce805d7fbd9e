/*
 * Runs the game from a first start through a fixed script and checks two things: a left click
 * opens the options screen, and a right click returns from it.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// A mouse on the started game: the runner's clicks are SOURCE_MOUSE events given to the activity.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MouseTest {
	@Test
	public void theLeftButtonClicksOptionsOpenAndTheRightButtonGoesBack() throws Exception {
		File[] kept = new File(System.getProperty("start.files")).listFiles();
		for (File file : kept == null ? new File[0] : kept) file.delete();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so the order of echoed commands and screen changes can be checked
		// afterwards.
		System.setOut(new PrintStream(printed, true));
		String last;
		try {
			// the terms accepted, then OPTIONS (the third button at the top right) and back
			last = Start.run(new BufferedReader(new StringReader(
				"wait 450\nkey DPAD_RIGHT\nwait 60\nclick 689 155\nwait 30\nclick 400 240 right\nwait 30\n")));
		} finally {
			System.setOut(console);
		}
		String run = printed.toString();
		// Each command is echoed after "> ", and a screen line must come right after its click,
		// with only the wait's echo allowed between. That ties each switch of screen to its click.
		assertTrue(run, run.matches("(?s).*> click 689 155\n(> wait 30\n)?screen app.ui.OptionsMenu .*> click 400 240 right\n(> wait 30\n)?screen app.ui.MainMenuScreen .*"));
		// The run ends back on the main menu after the right click.
		assertEquals(MainMenuScreen.class.getName(), last);
	}
}
