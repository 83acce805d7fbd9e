/*
 * Checks that an activity built by Robolectric opens the project's own assets, whose "nls" table
 * is empty, and carries the application's package name.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	@Test
	public void activityReadsTheProjectsOwnAssets() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try (InputStream in = activity.getAssets().open("nls")) {
			// an empty string table: a u16 count of zero
			assertEquals(0, in.read() << 8 | in.read());
			// End of stream right after the two count bytes: the table holds nothing else.
			assertEquals(-1, in.read());
		}
		assertEquals("app.game", activity.getPackageName());
	}
}
