package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import mojo.ByteReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Records read through their own read() from bytes laid out as the data generator lays them (a
// bit block of u16 word count and words, lowest bit first, then big-endian bytes), and played on
// the real node list and spatial grid.
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
	/** A record's bytes: the bits it reads with readBits/readBit, then its bytes. */
	static final class Record {
		final List<Boolean> bits = new ArrayList<>();
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);

		Record bits(int value, int count) {
			for (int i = 0; i < count; i++) bits.add((value >> i & 1) != 0);
			return this;
		}

		Record s(int v) throws IOException { out.writeShort(v); return this; }
		Record b(int v) throws IOException { out.writeByte(v); return this; }

		/** A hit profile (ModifierData): key 101 hits with cause and amount; radius in px. */
		Record profile(int cause, int amount, int radius) throws IOException {
			bits(0, 1);          // one entry, no chance byte: it always applies
			s(1).s(101).s(cause).s(amount);
			bits(0b010, 3);      // radius only
			return b(radius);
		}

		/** An ActionFrame with nothing to play. */
		Record emptyFrame() { return bits(0, 6); }

		ByteReader reader() throws Exception {
			int words = (bits.size() + 31) / 32;
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(all);
			d.writeShort(words);
			for (int w = 0; w < words; w++) {
				int word = 0;
				for (int i = 0; i < 32 && w * 32 + i < bits.size(); i++) if (bits.get(w * 32 + i)) word |= 1 << i;
				d.writeInt(word);
			}
			d.write(buf.toByteArray());
			byte[] data = all.toByteArray();
			Constructor<ByteReader> c = ByteReader.class.getDeclaredConstructor(byte[].class, int.class, int.class);
			c.setAccessible(true);
			ByteReader r = c.newInstance(data, 0, data.length);
			r.beginBits();
			return r;
		}
	}

	@Before
	public void world() {
		GameScreen screen = GameScreen.current = new GameScreen();
		// an empty entity list, as getInstance links it
		screen.headSentinel.next = screen.tailSentinel;
		screen.tailSentinel.prev = screen.headSentinel;
		GameScreen.stage = new Stage();
		GameScreen.currentTime = 0;
	}

	static Unit character(float x, float y) {
		UnitData data = new UnitData();
		data.hpMax = 10;
		data.mp = 10;
		data.width = 20;
		data.scale = 1;
		Unit u = Unit.obtain();
		u.profile = data;
		u.init(null, x, y, 0, 0);
		u.isRemote = true;
		GameScreen.current.addNode(u);
		return u;
	}

	static void run(int ticks) {
		for (int i = 0; i < ticks; i++) {
			GameScreen.currentTime++;
			GameScreen.current.releaseExpired();
		}
	}

	static boolean live(Entity e) {
		for (Entity n = GameScreen.current.sortedNodes(); n != null; n = n.sortedNext) if (n == e) return true;
		return false;
	}

	@Test
	public void recordsOfSeveralKindsReadInTheirOrder() throws Exception {
		Projectile shot = new Projectile();
		shot.read(new Record().s(-1).profile(58, 4, 0).emptyFrame().b(1).s(90).s(12).reader());
		assertEquals(58, shot.shape.bodyFrame);
		assertEquals(4.0F, shot.shape.bodyScale, 0);
		assertEquals(1, shot.bounces);
		assertEquals(90, shot.lifeTicks);
		assertEquals(12.0F, shot.rangeX, 0);

		ModifierData area = new ModifierData();
		area.read(new Record().profile(57, 3, 100).reader());
		assertEquals(100, area.radius);
		assertEquals(256, area.bodySprite);

		ActionFrame frame = ActionFrame.fromReader(new Record().bits(0b000001, 6).s(586).reader());
		assertEquals(586, frame.hitSound);
		assertEquals(-1, frame.effectId);
	}

	@Test
	public void shotHitsAndDelayedStrikeKillsOnlyWhatItsBlastReaches() throws Exception {
		Unit enemy = character(500, 500);
		Unit far = character(900, 500);

		// A straight shot from the left, through the grid's own collision pass: one hit of 4.
		Projectile proto = new Projectile();
		proto.read(new Record().s(-1).profile(58, 4, 0).emptyFrame().b(0).s(0).s(0).reader());
		Projectile shot = (Projectile) proto.instantiate();
		shot.setPosition(440, 500);
		shot.setSpeedScale(10);
		shot.setHorizontalVelocity(1, 0);
		shot.setCollision(16, 2155);
		GameScreen.current.addNode(shot);
		run(8);
		assertEquals(6, enemy.getHealth());
		assertEquals(4, enemy.getLastDamage());
		assertFalse(live(shot));

		// A strike aimed 10 ticks ahead at speed 10 lands on the enemy: 10 damage in a 100 px blast.
		DelayedStrike strikeProto = new DelayedStrike();
		strikeProto.read(new Record().s(10).s(-1).profile(58, 10, 100).emptyFrame().reader());
		DelayedStrike strike = (DelayedStrike) strikeProto.instantiate();
		strike.setPosition(400, 500);
		strike.setSpeedScale(10);
		strike.setHorizontalVelocity(1, 0);
		GameScreen.current.addNode(strike);
		run(9);
		assertEquals(6, enemy.getHealth());
		run(2);
		assertEquals(0, enemy.getHealth());
		assertTrue(enemy.isDisabled());
		assertEquals(10, far.getHealth());
		assertFalse(live(strike));
	}

	/** An action that always puts 7 in the slot (layer 62). */
	private static ActorAction pickUp7() {
		ActorAction take = new ActorAction();
		take.layer = 62;
		take.chance = 256;
		take.secondValue = 7;
		return take;
	}

	@Test
	public void slotActionPicksUpOnceAndCancelsTheRepeat() {
		Unit unit = character(300, 300);
		ActionSequence seq = new ActionSequence();
		seq.actions = new Action[] {pickUp7()};
		int before = Unit.pickupCount;
		seq.start(unit);
		assertEquals(before + 1, Unit.pickupCount);
		assertEquals(1, unit.slotCount);
		// The slot already holds 7: the action fails and cancels its sequence.
		seq.start(unit);
		assertEquals(before + 1, Unit.pickupCount);
		assertEquals(1, unit.slotCount);
	}

	@Test
	public void aSingleRunWithoutDelayEndsTheSequenceAndReturnsItToItsPool() {
		Unit unit = character(300, 300);
		ActionSequence proto = new ActionSequence();
		proto.actions = new Action[] {pickUp7()};
		proto.repeatCount = 1;
		ActionSequence seq = (ActionSequence) proto.instantiate();
		int before = Unit.pickupCount;
		seq.start(unit);
		assertEquals(before + 1, Unit.pickupCount);
		// Its one run done, the sequence has ended: the pool hands the same one out next.
		assertSame(seq, proto.instantiate());
	}
}
