/*
 * Actor that turns on when an entity with an odd category touches it and turns off after lifeLimit
 * ticks without further contact. onEvent places it from a layout record in the off state.
 * onCollide switches to imageId, sets a slot and dispatches event 1 with the unit. onFrame checks
 * expiry each frame, switching back to altImageId and dispatching event 1 with null. read and
 * attach carry lifeLimit and both image ids from the def to each pooled instance.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import app.ui.Ticker;
import mojo.ByteReader;
import mojo.PooledNode;

/**
 * Actor that switches to its active image when touched by a unit and
 * switches back once {@code lifeLimit} ticks pass without contact.
 */
public final class Pickup extends Actor {
    /**
     * Integer.MAX_VALUE by default, meaning the pickup never turns off unless read supplies a
     * limit.
     */
    protected int lifeLimit = (-1) >>> 1;
    protected short imageId;
    protected short altImageId;
    private int state;
    private int expireTime;

    private static final Pickup prototype = new Pickup();

    @Override
    public final PooledNode newInstance() {
        return new Pickup();
    }

    @Override
    public final void onCollide(Entity other) {
        // Only entities with an odd getCategory() are handled, and only those are cast to Unit.
        if ((other.getCategory() & 1) == 0) return;
        Unit unit = (Unit) other;
        // Math.max catches overflow: with the default limit the sum wraps negative and max yields
        // Integer.MAX_VALUE. With time 500 and limit 60, expiry is 560, and each new contact
        // pushes it out again.
        expireTime = Math.max(GameScreen.currentTime + lifeLimit, lifeLimit);
        // The switch and event happen only on the off-to-on transition. Repeated contacts just
        // refresh the timer.
        if (state != 1) {
            state = 1;
            actions.setSheet(imageId, 0);
            GameScreen.setSlotFromX(posX, 675);
            dispatchEvent(1, unit);
        }
    }

    @Override
    protected final boolean getLayoutParams() {
        // True only when no limit was read.
        return lifeLimit == Integer.MAX_VALUE;
    }

    @Override
    public final void onFrame() {
        actions.advance();
        if (GameScreen.currentTime > expireTime) {
            state = 0;
            // Setting expiry to Integer.MAX_VALUE stops onFrame from firing again until the next
            // contact.
            expireTime = Integer.MAX_VALUE;
            actions.setSheet(altImageId, 0);
            dispatchEvent(1, null);
        }
    }

    @Override
    public final void onEvent(ItemDef2 item) {
        Sprite def = item.owner;
        posX = def.x;
        posY = def.y;
        float sx = def.scaleX;
        scaleBounds(sx, def.scaleY);
        Ticker seq = actions;
        seq.id = (int) posY;
        seq.frame = 0;
        seq.copyTransformFrom(def);
        flipped = true;
        setCollision(128, 1);
        state = 0;
        expireTime = Integer.MAX_VALUE;
        actions.setSheet(altImageId, 0);
        setFacing(sx > 0.0f ? 1 : -1);
        syncHistory();
    }

    @Override
    public final void attach(PooledNode src) {
        Pickup p = (Pickup) src;
        lifeLimit = p.lifeLimit;
        imageId = p.imageId;
        altImageId = p.altImageId;
        super.copyFrom(p);
    }

    @Override
    public final PooledNode instantiate() {
        return combine(prototype, this);
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(actions);
    }

    @Override
    public final void read(ByteReader in) {
        readBounds(in);
        // The stored value is one less than the limit; a stored 59 gives 60 ticks.
        if (in.readBit()) lifeLimit = (short) in.readShort() + 1;
        imageId = (short) in.readShort();
        altImageId = (short) in.readShort();
    }
}
