package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.entity.BitStore;
import java.util.Arrays;
import mojo.Platform;
import mojo.SceneHost;
import mojo.screen.ChoiceDialog;
import mojo.screen.TermsScreen;
import mojo.util.ByteBuffer2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// NEW GAME+ on the main menu of a save whose levels are all won, as the map marks it (flag 128).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGamePlusTest {
	/** The progress that the save on the device holds now. */
	private static byte[] saved() {
		ByteBuffer2 in = new PacketCodec("ritual").decode(Platform.loadState());
		in.position += 5;
		int length = in.getShort();
		return Arrays.copyOfRange(in.buffer, in.position, in.position + length);
	}

	@Test
	public void newGamePlusAsksFirstThenStartsOverKeepingTheLoadout() throws Exception {
		GameScene scene = SceneHost.start();
		BitStore save = GameActivity.instance.getSaveData();
		// a played game: both levels won, points, perk 6 at level 2 beside the loadout's perk 1 (slot 3)
		save.addFlags(128);
		ScrambledIntStore.write(save.bitfield0, 3);
		ScrambledIntStore.write(save.bitfield2, 42);
		save.setLevelBits(6, 2);
		GameActivity.instance.markDirty();
		scene.saveProgress();
		byte[] before = saved();
		scene.onStart();
		SceneHost.frames(30);
		if (scene.getCurrentActivity() == TermsScreen.instance) scene.pressKey(6);
		SceneHost.frames(30);
		MainMenuScreen menu = MainMenuScreen.INSTANCE;
		assertSame(menu, scene.getCurrentActivity());
		// keypad mode on: START is selected, NEW GAME+ below it asks first; NO keeps everything
		scene.pressKey(7);
		scene.pressKey(4);
		scene.pressKey(7);
		SceneHost.frames(30);
		assertTrue(scene.getCurrentActivity() instanceof ChoiceDialog);
		scene.pressKey(5);
		SceneHost.frames(30);
		assertSame(menu, scene.getCurrentActivity());
		assertArrayEquals(before, saved());
		assertEquals(42, ScrambledIntStore.read(save.bitfield2));
		// YES (keypad mode taken up again, NEW GAME+ still selected) starts over: no points nor
		// play, perks back to level 1 in the loadout and 0 off it, and saved
		scene.pressKey(7);
		scene.pressKey(7);
		SceneHost.frames(30);
		scene.pressKey(6);
		assertEquals(0, ScrambledIntStore.read(save.bitfield2));
		assertEquals(1, save.getIndexValue(3));
		assertEquals(1, save.getLevelValue(1));
		assertEquals(0, save.getLevelValue(6));
		assertTrue(save.hasFlags(128));
		assertArrayEquals(GameScreensTest.payload(), saved());
		// the game's first cutscene, then the map
		for (int i = 0; i < 20 && scene.getCurrentActivity() != GameActivity.instance; i++) {
			SceneHost.frames(31);
			scene.pressKey(7);
		}
		assertSame(GameActivity.instance, scene.getCurrentActivity());
	}
}
