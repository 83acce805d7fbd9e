package game.entity;

import app.ui.Ticker;
import mojo.ByteReader;
import mojo.PooledNode;

/**
 * Straight shot (record 68), the base of HomingProjectile and ArcProjectile. It starts where it is
 * fired (x, y), moves dx, dy each tick, applies its hit profile to what it touches and plays its
 * impact frame where it ends: on a hit once its bounces are used up, at the edge of the play area
 * or when its life runs out.
 */
public class Projectile extends Movable {
	private static final Projectile template = new Projectile();

	protected final Ticker body = new Ticker();
	protected float posX;
	protected float posY;
	/** Motion per tick. */
	protected float dx;
	protected float dy;
	/** Ground motion of the last tick. */
	protected float stepX;
	protected float stepY;
	/** Height above the ground at launch. */
	protected float rangeX;
	protected int bounces;
	/** What a hit does to the actor it touches. */
	protected ModifierData shape;
	private short sheetId = -1;
	private ActionFrame impact;

	/**
	 * Field order: body figure, hit profile, impact frame, bounces (u8), life in ticks (0 for
	 * none), launch height.
	 */
	@Override
	public void read(ByteReader reader) {
		sheetId = (short) reader.readShort();
		shape = new ModifierData();
		shape.read(reader);
		impact = ActionFrame.fromReader(reader);
		bounces = reader.readUnsignedByte();
		lifeTicks = reader.readShort();
		rangeX = reader.readShort();
	}

	@Override
	public void attach(PooledNode base) {
		Projectile other = (Projectile) base;
		reset();
		sheetId = other.sheetId;
		shape = other.shape;
		impact = other.impact;
		bounces = other.bounces;
		lifeTicks = other.lifeTicks;
		rangeX = other.rangeX;
	}

	/** Turns the body along the heading. */
	protected final void applyRotation() {
		body.setRotation((float) Math.atan2(velY, velX));
	}

	/**
	 * Ends the shot at its position: the impact frame plays, and a hit on an actor only uses up one
	 * bounce while any are left.
	 */
	protected void render(Actor actor) {
		ActionFrame.play(impact, 0, posX, posY, (int) posY + 10, 1.0F, 1.0F);
		if (actor != null && bounces > 0) {
			bounces--;
			return;
		}
		GameScreen.current.removeNode(this);
	}

	/** Fired: starts at x, y at speedScale along the heading. */
	@Override
	public void onTick() {
		posX = x;
		posY = y;
		dx = speedScale * velX;
		dy = speedScale * velY;
		stepX = 0;
		stepY = 0;
		// Stored in the spatial grid, so it collides.
		flipped = true;
		body.layer = 2;
		if (sheetId != -1) {
			body.setSheet(sheetId, 0);
		}
		body.setPosition(posX, posY - rangeX);
		applyRotation();
	}

	@Override
	public void onFrame() {
		body.advance();
		stepX = dx;
		stepY = dy;
		posX += dx;
		posY += dy;
		body.id = (int) posY;
		body.setPosition(posX, posY - rangeX);
		onDestroy();
		// The same play area that Stage.canPlace and the aim code use.
		boolean outside = posX < 160 || posX > 1440 || posY < 160 || posY > 880;
		if (outside || lifeTicks > 0 && GameScreen.currentTime - spawnTick >= lifeTicks) {
			render(null);
		}
	}

	@Override
	public void onCollide(Entity entity) {
		Actor actor = (Actor) entity;
		if (actor == owner || actor.isDisabled()) {
			return;
		}
		actor.applyProfile(owner, velX, velY, shape);
		render(actor);
	}

	/** Bounds: a 4-pixel box around the position. */
	@Override
	public void onDestroy() {
		setBounds(posX - 4, posY - 4, posX + 4, posY + 4);
	}

	@Override
	public void onBoundsChanged() {
		GameScreen.addSprite(body);
	}

	@Override
	public PooledNode newInstance() {
		return new Projectile();
	}

	@Override
	public PooledNode instantiate() {
		return combine(template, this);
	}
}
