package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.entity.BitStore;
import java.lang.reflect.Field;
import java.util.Arrays;
import mojo.GameBase;
import mojo.IntRect;
import mojo.Platform;
import mojo.SceneHost;
import mojo.screen.NewsScreen;
import mojo.screen.TermsScreen;
import mojo.util.ByteBuffer2;
import mojo.widget.Widget;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The game's screens on the generated data, started and driven as the engine does.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreensTest {
	private GameScene scene;

	@Before
	public void start() throws Exception {
		scene = SceneHost.start();
	}

	private void show(mojo.Activity expected) {
		// a fade out and a fade in
		SceneHost.frames(30);
		assertSame(expected, scene.getCurrentActivity());
	}

	/** Starts to the main menu: a first start shows the terms before it, accepted with key 6. */
	private void startToTheMainMenu() {
		scene.onStart();
		SceneHost.frames(30);
		if (scene.getCurrentActivity() == TermsScreen.instance) scene.pressKey(6);
		show(MainMenuScreen.INSTANCE);
	}

	@Test
	public void mainMenuButtonsOpenTheirScreensWhichCloseBackToIt() {
		startToTheMainMenu();
		MainMenuScreen menu = MainMenuScreen.INSTANCE;
		// keypad mode on; START is selected, UPGRADES below it (no NEW GAME+ before any win)
		scene.pressKey(7);
		scene.pressKey(4);
		scene.pressKey(7);
		show(StoreScreen.getInstance());
		scene.releaseKey(2);
		show(menu);
		// keypad mode is taken up again on each start; UPGRADES stays selected
		scene.pressKey(7);
		scene.pressKey(4);
		scene.pressKey(7);
		show(OptionsMenu.INSTANCE);
		scene.releaseKey(2);
		show(menu);
	}

	@Test
	public void aTapOnAMainMenuButtonOpensItsScreen() throws Exception {
		startToTheMainMenu();
		// OPTIONS, the third of the buttons stacked at the top right (frames of 53 at 100 apart)
		scene.sendClick(1100 * GameBase.designWidth / GameBase.viewWidth, 250 * GameBase.designHeight / GameBase.viewHeight);
		show(OptionsMenu.INSTANCE);
		// a tap near the music slider's left end sets a low level, near its right end a high one
		Field field = OptionsMenu.class.getDeclaredField("musicSlider");
		field.setAccessible(true);
		IntRect at = ((Widget) field.get(OptionsMenu.INSTANCE)).getMeasuredSize();
		int y = (at.top + at.bottom / 2) * GameBase.designHeight / GameBase.viewHeight;
		scene.sendClick((at.left + 40) * GameBase.designWidth / GameBase.viewWidth, y);
		assertTrue(Platform.getVolumeLevel(0) <= 30);
		scene.sendClick((at.left + at.right - 40) * GameBase.designWidth / GameBase.viewWidth, y);
		assertTrue(Platform.getVolumeLevel(0) >= 70);
	}

	@Test
	public void theMapSelectsATileWithTheArrowsAndStartsARoundWithTheFireKey() {
		GameActivity map = GameActivity.instance;
		scene.attachActivity(map);
		show(map);
		// the level's story box shows first: the fire key closes it, then starts the round
		scene.pressKey(7);
		SceneHost.frames(15);
		// right selects level2, which needs a tier: its cutscene leads to the store
		scene.pressKey(6);
		scene.pressKey(7);
		assertTrue(scene.getCurrentActivity() instanceof CutsceneScreen);
		scene.setActivity(map);
		show(map);
		// left selects level1 again, and the fire key starts its round
		scene.pressKey(5);
		scene.pressKey(7);
		// the engine fades over to the round
		assertSame(game.entity.GameScreen.current, scene.getCurrentActivity());
		assertEquals("level1", game.entity.GameScreen.widgetState.event.name);
		// the fire key closes the round's story box; back, then QUIT (the fourth item) before play
		SceneHost.frames(30);
		scene.pressKey(7);
		SceneHost.frames(15);
		scene.releaseKey(2);
		SceneHost.frames(30);
		scene.pressKey(7);
		for (int i = 0; i < 3; i++) scene.pressKey(4);
		scene.pressKey(7);
		show(map);
		// the map takes the arrows again: level2 and its cutscene
		scene.pressKey(6);
		scene.pressKey(7);
		assertTrue(scene.getCurrentActivity() instanceof CutsceneScreen);
		scene.setActivity(map);
		show(map);
		// a tap where the level meter is drawn, at the top right corner, opens the board
		scene.sendClick((GameBase.viewWidth - 20) * GameBase.designWidth / GameBase.viewWidth, 20 * GameBase.designHeight / GameBase.viewHeight);
		assertSame(BoardActivity.getInstance(), scene.getCurrentActivity());
		scene.releaseKey(2);
		assertSame(map, scene.getCurrentActivity());
	}

	@Test
	public void theNewsClosesBackToTheMainMenu() {
		startToTheMainMenu();
		// the news button's action
		MainScreen.applyMode();
		show(NewsScreen.instance);
		scene.releaseKey(2);
		show(MainMenuScreen.INSTANCE);
	}

	/** The save's progress as the game holds it now (NewGamePlusTest compares the device's save with it). */
	static byte[] payload() {
		ByteBuffer2 out = new ByteBuffer2((byte) 0);
		GameActivity.instance.appendSaveData(out);
		return Arrays.copyOf(out.buffer, out.position);
	}

	@Test
	public void savedProgressIsReadBackByTheNextStart() throws Exception {
		BitStore save = GameActivity.instance.getSaveData();
		save.advanceLevel(250);
		ScrambledIntStore.write(save.bitfield2, 42);
		GameActivity.instance.markDirty();
		scene.saveProgress();
		byte[] saved = payload();

		// the next start's load step 7, on progress that has moved on since
		ScrambledIntStore.write(save.bitfield2, 7);
		Field loaded = GameScene.class.getDeclaredField("loaded"), step = GameScene.class.getDeclaredField("loadStep");
		loaded.setAccessible(true);
		step.setAccessible(true);
		loaded.set(scene, false);
		step.set(scene, 7);
		scene.loadNextStep();
		assertArrayEquals(saved, payload());
		assertEquals(42, ScrambledIntStore.read(save.bitfield2));
	}
}
