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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
	@Test
	public void startsThroughTheLoadingStepsAndTheTermsToTheMainMenuWithItsMusic() throws Exception {
		// a first start of a new player: no save nor saved game from an earlier run (pom: start.files, games.file)
		File[] kept = new File(System.getProperty("start.files")).listFiles();
		for (File file : kept == null ? new File[0] : kept) file.delete();
		new File(System.getProperty("games.file")).delete();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(MainMenuScreen.class.getName(), Start.run(new BufferedReader(new StringReader("wait 450\nkey DPAD_RIGHT\n"))));
		} finally {
			System.setOut(console);
		}
		String run = printed.toString();
		assertTrue(run, run.contains("load step 7\n") && run.contains("screen mojo.screen.SplashScreen"));
		assertTrue(run, run.matches("(?s).*screen mojo.screen.TermsScreen.*screen app.ui.MainMenuScreen.*\nmusic music\\d+\\.wav\n.*"));
	}
}
