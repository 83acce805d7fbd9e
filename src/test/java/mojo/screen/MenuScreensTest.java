/*
 * Builds and drives a ChoiceDialog with no game data. setUp creates bare GameBase and ScreenBase
 * subclasses, shares one PlainFont across the menu, hint and button fonts, and sets an 800 x 480
 * view. The test records each event code the dialog fires while it answers keys, back and a tap.
 */
package mojo.screen;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import mojo.EventListener;
import mojo.Font;
import mojo.GameBase;
import mojo.IntRect;
import mojo.PooledNode;
import mojo.widget.Container;
import mojo.widget.Screen;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	private final ArrayList<Integer> events = new ArrayList<>();
	private final EventListener recorder = new EventListener() {
		@Override
		public void handleEvent(int code, Object source, Object data) {
			events.add(code);
		}
	};


	@Before
	public void setUp() {
		// The game and its style screen are the program's; these bare ones carry the defaults.
		new GameBase() {
			@Override
			public PooledNode createScene(int id) {
				return null;
			}
		};
		new ScreenBase() {
		};
		Font font = new PlainFont();
		ScreenBase.menuFont = ScreenBase.hintFont = ScreenBase.buttonFont = font;
		ScreenBase.defaultStyle = 10;
		// These view sizes bound the dialog's layout, which yields the button sizes used for the
		// tap below.
		GameBase.viewWidth = 800;
		GameBase.viewHeight = 480;
	}

	@Test
	public void choiceDialogBuildsItsItemsAndAnswersKeysBackAndTaps() {
		ChoiceDialog dialog = new ChoiceDialog(new String[] { "Progress is lost.", " " });
		dialog.message = "Start over?";
		dialog.addListener(recorder);
		dialog.onStart();

		// The message and the one non-blank choice, then NO and YES with actions 2 and 1.
		Screen root = dialog.rootLayer;
		// The blank second choice is left out, so the first child holds only the message and one
		// choice.
		assertEquals(2, ((Container) root.children[0]).count);
		assertEquals(3, root.count);
		assertEquals(2, root.children[1].getActionId());
		assertEquals(1, root.children[2].getActionId());

		dialog.onButton(7);
		dialog.onButton(5);
		dialog.onButton(6);
		// Back declines.
		dialog.advance(2);
		// A tap on NO declines.
		IntRect no = root.children[1].getMeasuredSize();
		int x = no.left + no.right / 2, y = no.top + no.bottom / 2;
		// onAxis then onDrag at the same point, a press with no movement, makes the tap.
		dialog.onAxis(x, y);
		dialog.onDrag(x, y);
		assertEquals("[1, 0, 1, 0, 0]", events.toString());
	}
}
