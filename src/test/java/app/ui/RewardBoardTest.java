package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import game.entity.BitStore;
import mojo.SceneHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// A level-up's bonus on the map: the reward cards, then the loadout board, driven by keys and a
// drag as the engine delivers them.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardBoardTest {
	/** A one-pointer drag from x0, y0 to x1, y1 in steps, then the lift. */
	private static void drag(GameScene scene, int x0, int y0, int x1, int y1) {
		scene.sendPointerEvent(0, 1, new int[] {x0}, new int[] {y0});
		for (int s = 1; s <= 10; s++) {
			scene.sendPointerEvent(1, 1, new int[] {x0 + (x1 - x0) * s / 10}, new int[] {y0 + (y1 - y0) * s / 10});
			SceneHost.frames(1);
		}
		scene.sendPointerEvent(1, 0, new int[] {x1}, new int[] {y1});
	}

	@Test
	public void theBonusOffersThreeNewPerksAndTheBoardSwapsADroppedOne() throws Exception {
		GameScene scene = SceneHost.start();
		GameActivity map = GameActivity.instance;
		BitStore save = map.getSaveData();
		save.getHeaderValue(1);
		scene.attachActivity(map);
		SceneHost.frames(30);
		// the level's story box, then PLAY with a bonus pending opens the cards
		scene.pressKey(7);
		SceneHost.frames(15);
		scene.pressKey(7);
		assertSame(RewardActivity.getInstance(), scene.activity);
		// each fire key turns the next card over; the offered perks (4-7 unowned) are owned now
		for (int i = 0; i < 3; i++) {
			scene.pressKey(7);
			SceneHost.frames(30);
		}
		int owned = 0;
		for (int perk = 4; perk <= 7; perk++) owned += Math.min(save.getLevelValue(perk), 1);
		assertEquals(3, owned);
		// the first card's choice opens the board; the starter perk 1 sits in slot 3
		scene.pressKey(10);
		assertSame(BoardActivity.instance, scene.activity);
		assertEquals(1, save.getIndexValue(3));
		// dropped on slot 4 of its group, the two slots swap; closing writes them to the save
		drag(scene, 614, 122, 498, 122);
		scene.releaseKey(2);
		SceneHost.frames(30);
		assertSame(map, scene.activity);
		assertEquals(1, save.getIndexValue(4));
	}
}
