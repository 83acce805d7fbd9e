/*
 * Defines a map object that moves units standing on it: after six ticks of contact by a unit in
 * stance 1, it teleports the unit to the center of another object from Stage.findTrigger, or else
 * to a point from Stage.findPlacement, and plays its start animation. onEvent places and resets it
 * from level data, onCollide counts contact ticks and moves units, and onFrame ends the cooldown
 * and clears the list of units just delivered here. Units that arrive go into the destination's
 * pending list, which that object ignores for a while.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.geom.Vec2;
import mojo.util.ObjectList;

public final class Monster extends Actor {
    protected short animStart;
    protected short animEnd;
    protected boolean active;
    private int cooldownEnd;
    private int lastHitTick;
    private int hitCount;
    private ObjectList pending;
    private int nextTick;

    @Override
    public final void onCollide(Entity other) {
        // Collisions are handled only when the other entity's getCategory() is odd. All others are
        // ignored.
        if ((other.getCategory() & 1) == 0) {
            return;
        }
        Actor actor = (Actor) other;
        int now = GameScreen.currentTime;
        if (actor instanceof Unit) {
            Unit unit = (Unit) actor;
            // units that were just moved here are ignored until they leave
            if (this.pending.contains(unit)) {
                // Each contact keeps nextTick at least one tick ahead, so once the 30-tick window
                // from arrival has passed, the pending list is cleared only after a tick with no
                // contact.
                this.nextTick = Math.max(this.nextTick, now + 1);
                return;
            }
            // hitCount rises at most once per tick, so it counts ticks of contact rather than
            // callbacks; contact from tick 50 reaches 6 at tick 55 and sets cooldownEnd to 65, and
            // onFrame resets the count at tick 66 if no later contact refreshes it.
            if (now > this.lastHitTick) {
                this.lastHitTick = now;
                this.hitCount++;
            }
            if (this.hitCount >= 6) {
                this.cooldownEnd = now + 10;
                boolean inStance = unit.stance == 1;
                if (!inStance) return;
                Monster target = Stage.findTrigger(unit);
                if (target != null) {
                    int centerX = (target.left + target.right) / 2;
                    int centerY = (target.top + target.bottom) / 2;
                    // The destination ignores this unit for at least 30 ticks and for as long as
                    // it keeps touching, so the unit is not sent straight back.
                    target.nextTick = GameScreen.currentTime + 30;
                    target.pending.add(unit);
                    unit.teleportTo((float) centerX, (float) centerY, false);
                    this.actions.setSheet(this.animStart, 1);
                    return;
                }
                Vec2 point = Stage.findPlacement(unit);
                if (point != null) {
                    unit.teleportTo(point.x, point.y, false);
                    this.actions.setSheet(this.animStart, 1);
                }
            }
        }
    }

    @Override
    public final void onEvent(ItemDef2 def) {
        Sprite sprite = def.owner;
        short tag = def.tag;
        // An even tag makes the object targetable through canTarget.
        this.active = (tag & 1) == 0;
        this.posX = sprite.x;
        this.posY = sprite.y;
        float scaleX = sprite.scaleX;
        float scaleY = sprite.scaleY;
        scaleBounds(scaleX, scaleY);
        this.actions.id = (int) this.posY;
        this.actions.layer = 0;
        this.actions.copyTransformFrom(sprite);
        this.flipped = true;
        setCollision(8192, 1);
        // Integer.MAX_VALUE acts as "never", because GameScreen.currentTime can never exceed it in onFrame.
        this.cooldownEnd = Integer.MAX_VALUE;
        this.actions.setSheet(this.animEnd, 0);
        setFacing((scaleX > 0.0f ? 1 : -1));
        syncHistory();
        this.lastHitTick = 0;
        this.hitCount = 0;
        this.nextTick = Integer.MAX_VALUE;
        if (this.pending == null) {
            this.pending = new ObjectList();
        }
        this.pending.clear();
    }

    @Override
    public final void read(ByteReader reader) {
        readBounds(reader);
        this.animStart = (short) reader.readShort();
        this.animEnd = (short) reader.readShort();
    }

    @Override
    public final void attach(PooledNode node) {
        Monster source = (Monster) node;
        this.animStart = source.animStart;
        this.animEnd = source.animEnd;
        super.copyFrom(source);
    }

    public final boolean canTarget(Actor actor) {
        if (!this.active) return false;
        boolean clear = !overlaps(actor);
        if (!clear) return false;
        return true;
    }

    @Override
    public final void onFrame() {
        this.actions.advance();
        int now = GameScreen.currentTime;
        if (now > this.cooldownEnd) {
            this.hitCount = 0;
            this.cooldownEnd = Integer.MAX_VALUE;
            this.actions.setSheet(this.animEnd, 0);
        }
        if (now > this.nextTick) {
            this.nextTick = Integer.MAX_VALUE;
            this.pending.clear();
        }
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(this.actions);
    }

    @Override
    public final PooledNode instantiate() {
        return combine(this, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new Monster();
    }
}
