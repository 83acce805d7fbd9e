package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.ui.AnimFrame;
import app.ui.Animation;
import app.ui.BaseRecord;
import app.ui.CounterState;
import app.ui.GameActivity;
import app.ui.GameScene;
import app.ui.ItemExt;
import app.ui.ScrambledIntStore;
import app.ui.Sprite;
import com.google.android.gms.games.j;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import mojo.Platform;
import mojo.PooledNode;
import mojo.SceneHost;
import mojo.Sprite3;
import mojo.store.AbstractGamesService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Rounds of the first level on the generated data (its stage holds two orbs, a mine and a nest
// that lets out two shooters when play starts; the tests add the walker and the contact hazard of
// records 110 and 111), played through the screen's input and frames.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundTest {
	private GameScene scene;
	private BitStore save;

	@Before
	public void startRound() throws Exception {
		scene = SceneHost.start();
		save = GameActivity.instance.getSaveData();
		if (GameScreen.widgetState == null) {
			// the map's fire key closes the level's story box, then starts the selected level
			scene.attachActivity(GameActivity.instance);
			SceneHost.frames(30);
			scene.pressKey(7);
			SceneHost.frames(15);
			scene.pressKey(7);
		} else {
			// as RETRY does; a round that a test left showing keeps its parent, the map
			GameScreen.current.enter(GameScreen.widgetState);
			if (scene.getCurrentActivity() != GameScreen.current) scene.attachActivity(GameScreen.current);
		}
		SceneHost.frames(30);
		// the level's story box holds play until the fire key closes it
		scene.pressKey(7);
		SceneHost.frames(15);
	}

	private static Actor spawn(int id, int variant, Actor source, float x, float y) {
		Actor a = Spawner.spawn(id, variant);
		a.onHitAt(source, x, y, 0, 1);
		GameScreen.current.addNode(a);
		return a;
	}

	/** Aims at a world point with the pointer, fires with the confirm key and plays until the player stops. */
	private void fireAt(float x, float y) {
		GameScreen.current.onRelease((int) (x - GameScreen.camX), (int) (y - GameScreen.camY));
		// the first confirm of a round starts play
		if (!GameScreen.suspended) scene.pressKey(7);
		scene.pressKey(7);
		for (int i = 0; i < 400 && !GameScreen.unit.isAiming() && GameScreen.state != 3; i++) SceneHost.frames(1);
	}

	/** The live entities of a class, in list order. */
	private static List<Actor> live(Class<?> type) {
		List<Actor> found = new ArrayList<>();
		for (Entity e = GameScreen.current.sortedNodes(); e != null; e = e.sortedNext) if (type.isInstance(e)) found.add((Actor) e);
		return found;
	}

	private static int read(int field) {
		return ScrambledIntStore.read(field);
	}

	@Test
	public void firingKillsTheEnemyAndCollectingTheOrbsWinsTheRound() {
		Unit player = GameScreen.unit;
		int wins = read(save.bitfield1), kills = read(save.bitfield2), collected = read(save.bitfield4);
		Unit3 enemy = (Unit3) spawn(110, 0, null, player.posX + 250, player.posY);
		fireAt(enemy.posX, enemy.posY);
		// one hit wounds it, the next kills it
		assertTrue(enemy.isDisabled());
		assertEquals(0, enemy.getHealth());
		assertEquals(1, Unit.killCount);
		assertEquals(1, Unit.directKills);
		// the victim's reward
		assertEquals(5, Unit.totalCount);

		for (Actor orb : live(Unit2.class)) {
			for (int shot = 0; shot < 4 && orb.next != null; shot++) fireAt(orb.posX, orb.posY);
		}
		assertEquals(2, Unit.collectCount);
		assertEquals(2, player.progress);
		// the round ends won; the fire key, held through the end, reaches the results once shown
		for (int i = 0; i < 60 && !(GameScreen.current.screen.active instanceof ResultsScreen); i++) {
			scene.pressKey(7);
			SceneHost.frames(1);
		}
		assertTrue(((ResultsScreen) GameScreen.current.screen.active).anim != null);
		// its statistics go to the map
		SceneHost.frames(60);
		assertEquals(wins + 1, read(save.bitfield1));
		assertEquals(kills + 1, read(save.bitfield2));
		assertEquals(collected + 2, read(save.bitfield4));
	}

	@Test
	public void aRoundWonWhileSignedInGoesBackToTheMapWithTheWinSavedAndTheScoreSubmitted() throws Exception {
		// the games stand-in's sign-in screen answered as the local player; the achievements load
		// on a worker thread before the service counts as signed in
		AbstractGamesService service = Platform.getGamesService();
		service.signIn();
		SceneHost.frames(1);
		Platform.activity.onActivityResult(29442, android.app.Activity.RESULT_OK, new Intent());
		for (int i = 0; i < 200 && !service.isSignedIn(); i++) Thread.sleep(10);
		assertTrue(service.isSignedIn());
		int wins = read(save.bitfield1);
		for (Actor orb : live(Unit2.class)) {
			for (int shot = 0; shot < 4 && orb.next != null; shot++) fireAt(orb.posX, orb.posY);
		}
		// the results, then the fire key goes back to the map, which reports the perks' stars
		// and submits the score
		SceneHost.frames(60);
		scene.pressKey(7);
		SceneHost.frames(60);
		assertSame(GameActivity.instance, scene.getCurrentActivity());
		assertEquals(wins + 1, read(save.bitfield1));
		Method totalScore = GameActivity.class.getDeclaredMethod("totalScore");
		totalScore.setAccessible(true);
		assertEquals(Long.valueOf((Integer) totalScore.invoke(GameActivity.instance)), j.scores.get("leaderboard0"));
	}

	@Test
	public void aWeakerEnemyFleesAndHandsOverItsHealth() {
		Unit player = GameScreen.unit;
		// the variant takes 60 from the walker's 100 health
		Unit3 enemy = (Unit3) spawn(110, -60, null, player.posX + 250, player.posY);
		fireAt(enemy.posX, enemy.posY);
		assertTrue(enemy.isFleeing());
		assertEquals(40, enemy.getHealth());
		// the player is at full health: all of it is bonus, once
		assertEquals(100, player.getHealth());
		assertEquals(40, player.bonusProgress);
		assertEquals(0, Unit.killCount);
	}

	@Test
	public void theRoundIsLostWhenThePlayersHealthRunsOut() {
		Unit player = GameScreen.unit;
		int losses = read(save.bitfield0), wins = read(save.bitfield1);
		Actor mine = live(Turret.class).get(0);
		spawn(111, 0, mine, player.posX + 150, player.posY);
		fireAt(player.posX + 150, player.posY);
		// one touch of the hazard takes all 100 of the player's health
		assertEquals(100, player.getLastDamage());
		assertEquals(0, player.getHealth());
		assertEquals(1, Unit.deathCount);
		SceneHost.frames(60);
		assertEquals(losses + 1, read(save.bitfield0));
		assertEquals(wins, read(save.bitfield1));
	}

	@Test
	public void theShippedStageIsLostByAPlayerWhoDoesNothing() {
		int losses = read(save.bitfield0);
		// the first confirm starts play: the blast breaks the nest, whose wave brings two shooters
		scene.pressKey(7);
		SceneHost.frames(30);
		assertEquals(2, live(Unit3.class).size());
		// their shots take the standing player's health, and the round ends lost
		for (int i = 0; i < 1500 && GameScreen.state != 3; i++) SceneHost.frames(1);
		assertEquals(0, GameScreen.unit.getHealth());
		SceneHost.frames(60);
		assertEquals(losses + 1, read(save.bitfield0));
	}

	@Test
	public void aTurretWithoutABulletFiresItsVolleyAndGoesIdle() throws Exception {
		// Turret2 as its read() takes it: of the optional fields only the idle figure; start, shoot
		// and idle figures 787-789; 3 shots every 20 ticks; bullet type -1, none
		Turret2 proto = new Turret2();
		proto.read(new GameplayTest.Record().bits(0b010, 3).s(787).s(788).s(789).s(3).s(20).s(-1).reader());
		Turret2 turret = (Turret2) proto.instantiate();
		ItemExt def = new ItemExt();
		def.owner = new Sprite();
		def.owner.setPosition(GameScreen.unit.posX + 300, GameScreen.unit.posY);
		turret.onEvent(def);
		GameScreen.current.addNode(turret);
		// the first confirm starts play, and the first volley comes half an interval later; each
		// figure of the generated data lasts one frame, so each shot shows the shoot figure once
		scene.pressKey(7);
		int shots = 0;
		for (int i = 0; i < 20; i++) {
			SceneHost.frames(1);
			if (turret.actions.hasSheet(788)) shots++;
		}
		assertEquals(3, shots);
		assertTrue(turret.actions.hasSheet(789));
	}

	@Test
	public void theStagesSpawnGridAndMarkersDrawWithTheirImages() throws Exception {
		// the stage layout's sprites of kinds 89 (the objects' markers, frame 0) and 90 (the nest's
		// spawn grid: frame 0 in one column and two rows), copied as a body is copied, then drawn
		Field top = Sprite.class.getDeclaredField("boundTop"), bottom = Sprite.class.getDeclaredField("boundBottom");
		top.setAccessible(true);
		bottom.setAccessible(true);
		int drawn = 0;
		for (BaseRecord n : ((Animation) PooledNode.pool[102]).nodes) {
			Sprite copy = n.owner instanceof AnimFrame ? new AnimFrame() : n.owner instanceof CounterState ? new CounterState() : null;
			if (copy == null) continue;
			if (copy instanceof AnimFrame) ((AnimFrame) copy).copyFrom(n.owner);
			else ((CounterState) copy).copyFrom(n.owner);
			copy.onTick();
			copy.onDraw();
			if (copy instanceof AnimFrame) assertEquals(2 * Sprite3.regionOf(0).getHeight(), bottom.getFloat(copy) - top.getFloat(copy), 0);
			drawn++;
		}
		assertEquals(7, drawn);
	}

	/** Back, then the pause menu's items by keys: the first fire key turns keypad mode on. */
	private void pauseAndChoose(int downs) {
		scene.releaseKey(2);
		SceneHost.frames(30);
		assertTrue(scene.getCurrentActivity() instanceof app.ui.PauseMenu);
		scene.pressKey(7);
		for (int i = 0; i < downs; i++) scene.pressKey(4);
		scene.pressKey(7);
		SceneHost.frames(30);
	}

	@Test
	public void backPausesTheRoundRetryCountsALossAndQuitGoesBackToTheMap() {
		int losses = read(save.bitfield0);
		// the first confirm suspends play: a retry then ends the round as a loss
		scene.pressKey(7);
		pauseAndChoose(2);
		assertSame(GameScreen.current, scene.getCurrentActivity());
		assertEquals(losses + 1, read(save.bitfield0));
		// the level's story box again, then quit before play is suspended: no loss
		scene.pressKey(7);
		SceneHost.frames(15);
		pauseAndChoose(3);
		assertSame(GameActivity.instance, scene.getCurrentActivity());
		assertEquals(losses + 1, read(save.bitfield0));
	}
}
