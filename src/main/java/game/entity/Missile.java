/*
 * Pooled projectile built on Unit2. launch sets its position, frame lists, sprite sheets,
 * collision, and bounds taken from the UnitData at pool slot 564, and sets flipped to mark it
 * live. render ends it: flipped and collision are cleared, an effect is spawned, and both sprites
 * switch to end sheets. isSpent then reports true. onFrame swaps each sprite to a follow-up sheet
 * whenever advance reports false.
 */
package game.entity;

import mojo.PooledNode;

public final class Missile extends Unit2 {
    Missile linked;
    private static final Missile template = new Missile();

    public static Missile obtain() { return (Missile) template.acquire(); }

    public final void launch(float posX, float posY) {
        state = 1;
        // The one-entry arrays are created on first launch and reused on later launches of the
        // same pooled object.
        if (frames == null) {
            frames = new short[1];
            idleFrames = new short[1];
        }
        this.posX = posX;
        this.posY = posY;
        pushX = 0;
        pushY = 0;
        frames[0] = 126;
        idleFrames[0] = 125;
        // The id is taken from the launch y. onBoundsChanged here does not update it, unlike in
        // Unit2.
        actions.id = (int) this.posY;
        actions.layer = 1;
        actions.setScale(1, 1);
        actions.setPosition(this.posX, this.posY);
        actions.setRotation(0);
        actions.color = -1;
        actions.setSheet(125, 1);
        reactions.layer = 0;
        reactions.setPosition(this.posX, this.posY);
        reactions.setSheet(120, 1);
        flipped = true;
        setCollision(1024, 0);
        UnitData data = (UnitData) PooledNode.pool[564];
        // The bounds are copied from the definition's kind, maxSpeed, accel and turnRate fields,
        // as they stand.
        boundLeft = data.kind;
        boundTop = data.maxSpeed;
        boundRight = data.accel;
        boundBottom = data.turnRate;
        setFacing(1);
        syncHistory();
    }

    @Override
    public final void render(Unit unit) {
        // Clearing flipped makes isSpent return true.
        flipped = false;
        setCollision(0, 0);
        // Stores the impact x into slot 641 before the hit effect is spawned at the same spot.
        GameScreen.setSlotFromX(posX, 641);
        TimedEffect.spawn(117, posX, posY, actions.scaleX, actions.scaleY, 3, 0);
        actions.setSheet(127, 0);
        reactions.setSheet(122, 0);
    }

    @Override
    public final void onFrame() {
        if (!actions.advance())
            actions.setSheet(126, 0);
        if (!reactions.advance())
            reactions.setSheet(121, 0);
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(actions);
        GameScreen.addSprite(reactions);
    }

    @Override
    public final PooledNode newInstance() {
        return new Missile();
    }

    public final boolean isSpent() {
        return !flipped;
    }

    @Override
    protected final boolean isControllable() {
        return false;
    }
}
