/*
 * Runs the whole game through Start.run from a first start and checks which screen its scripted
 * input ends on. A second thread plays the user: it writes commands into a pipe and reads the
 * console output the run prints. This lets it tap at bounds that only the run itself reports.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	public void startsThroughTheLoadingStepsAndTheTermsToTheMainMenuWhoseButtonsLookShowsWhereATapTakes() throws Exception {
		// a first start of a new player: no save nor saved game from an earlier run (pom: start.files, games.file)
		File[] kept = new File(System.getProperty("start.files")).listFiles();
		for (File file : kept == null ? new File[0] : kept) file.delete();
		new File(System.getProperty("games.file")).delete();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured with autoflush so the user thread can search it while the run is
		// still going.
		System.setOut(new PrintStream(printed, true));
		// the user types as they read: the terms accepted, look on the main menu, then a tap at the
		// middle of the bounds it printed for OPTIONS
		PipedWriter typed = new PipedWriter();
		BufferedReader in = new BufferedReader(new PipedReader(typed));
		Thread user = new Thread(() -> {
			try {
				typed.write("wait 450\nkey DPAD_RIGHT\nwait 60\nlook\n");
				typed.flush();
				Pattern options = Pattern.compile("TextLabel (\\d+),(\\d+) (\\d+)x(\\d+) \"OPTIONS\"");
				// Polls the printed output up to 1200 times, 100 ms apart, for the OPTIONS label's
				// line.
				for (int i = 0; i < 1200; i++) {
					Matcher at = options.matcher(printed.toString());
					if (at.find()) {
						// For example, a label printed at 600,130 with size 180x50 is tapped at
						// its middle, 690 155.
						typed.write("tap " + (Integer.parseInt(at.group(1)) + Integer.parseInt(at.group(3)) / 2) + " "
							+ (Integer.parseInt(at.group(2)) + Integer.parseInt(at.group(4)) / 2) + "\nwait 30\n");
						break;
					}
					Thread.sleep(100);
				}
				// Closing the pipe ends the input the run reads, whether or not OPTIONS was found.
				typed.close();
			} catch (Exception ex) {
			}
		});
		user.start();
		try {
			// The run's result must be OptionsMenu's class name, so the tap has to have opened
			// that screen.
			assertEquals(OptionsMenu.class.getName(), Start.run(in));
		} finally {
			System.setOut(console);
		}
		String run = printed.toString();
		assertTrue(run, run.contains("load step 7\n") && run.contains("screen mojo.screen.SplashScreen"));
		assertTrue(run, run.matches("(?s).*screen mojo.screen.TermsScreen.*screen app.ui.MainMenuScreen.*\nmusic music\\d+\\.wav\n.*"));
	}
}
