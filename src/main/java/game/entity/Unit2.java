/*
 * Drifting actor whose definition (frames, idle frames, tier, base speed, type id, optional
 * hitbox) is read from data and shared by reference through attach. Placement or a hit sets a
 * direction and speed. onFrame cuts speed by 0.1 per tick and slides while it stays above 0.1.
 * While the screen is suspended and state is 0, updateCooldown may book a check that swaps in the
 * next tier's definition by chance. render plays the hitbox effect, draws typeId and removes the
 * node.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public class Unit2 extends Actor {
    protected short[] idleFrames;
    protected short[] frames;
    public byte state;
    public short tier;
    protected float baseSpeed;
    protected short typeId = -1;

    /**
     * Schedules a random upgrade check while the player has status 34.
     */
    private void updateCooldown() {
        // Cleared first so every early return leaves no check pending; onFrame acts only when
        // currentTime equals upgradeCheckTick exactly.
        upgradeCheckTick = -1;
        // Layer 2 (tier 6 and up) has no higher tier to take over.
        if (getLayer() > 1) return;
        Unit player = GameScreen.unit;
        if(!player.isImmune(34)) return;
        LayerDef slot = player.getSlot(34);
        int delay = SeededMath.randomIntRange(240, 360);
        upgradeCheckTick = GameScreen.currentTime + delay;
        // The player's slot start time becomes the odds used later by SeededMath.chance.
        cooldown = slot.startTime;
    }

    private static final Unit2 prototype = new Unit2();
    private int upgradeCheckTick;
    private int cooldown;


    protected float speed;

    protected ActionFrame hitbox;


    private void resetState() {
        timer = -1;
        hitCooldownUntil = -1;
        actions.layer = 1;
        actions.setRotation(0);
        flipped = true;
        setCollision(0, 0);
        setFacing(1);
    }

    public final void placeAt(float posX, float posY, float dir) {
        this.posX = posX;
        this.posY = posY;
        dirX = (float) Math.cos(dir);
        dirY = (float) Math.sin(dir);
        int percent = SeededMath.randomIntRange(90, 110);
        // Speed varies between 90% and 110% of baseSpeed: 4 × 95 / 100 = 3.8.
        speed = baseSpeed * percent / 100;
        pushX = speed * dirX;
        pushY = speed * dirY;

        actions.color = -1;
        actions.setScale(1, 1);
        resetState();
    }

    @Override
    protected final void onHit(Actor source, float dirX, float dirY, float speed, int hitPower, boolean flag) {
        this.dirX = dirX;
        this.dirY = dirY;
        this.speed = speed;
        pushX = this.speed * this.dirX;
        pushY = this.speed * this.dirY;
    }

    @Override
    public final void onHitAt(Actor source, float posX, float posY, int dir, int hitPower) {
        this.posX = posX;
        this.posY = posY;
        // Converts degrees to radians (π/180).
        dirX = (float) Math.cos(dir * 0.017453292F);
        dirY = (float) Math.sin(dir * 0.017453292F);
        // A hit at a point leaves the actor at rest, unlike onHit, which sets a push.
        speed = 0;
        resetMotion();

        actions.color = -1;
        actions.setScale(1, 1);
        resetState();
    }

    @Override
    public final void onCollide(Entity s) {
        aimAt((Actor) s, speed);
    }

    @Override
    public final void onEvent(ItemDef2 spawn) {
        Sprite sprite = spawn.owner;
        posX = sprite.x;
        posY = sprite.y;
        dirX = 1;
        dirY = 0;
        speed = 0;
        resetMotion();
        // An extra of -1 keeps the current typeId.
        if (spawn.extra != -1) typeId = spawn.extra;
        int color = sprite.color;
        actions.color = color;
        float scaleX = sprite.scaleX, scaleY = sprite.scaleY;
        // Bounds are only rescaled for a non-unit scale.
        if (scaleX != 1 || scaleY != 1) {
            scaleBounds(scaleX, scaleY);
        }
        actions.setScale(scaleX, scaleY);
        resetState();
    }

    @Override
    public final void read(ByteReader reader) {
        state = (byte) reader.readByte();
        readBounds(reader);
        frames = reader.readShortArray();
        idleFrames = reader.readShortArray();
        // Four flag bits gate optional fields in stream order: tier, baseSpeed, typeId, hitbox. A
        // missing field keeps its prior value.
        int flags = reader.readBits(4);
        if ((flags & 1) != 0) tier = (short) reader.readInt();
        int next = flags >> 1;
        if ((next & 1) != 0) baseSpeed = reader.readFloat();
        int last = next >> 1;
        if ((last & 1) != 0) typeId = (short) reader.readInt();
        if (((last >> 1) & 1) != 0) {
            hitbox = new ActionFrame();
            hitbox.read(reader);
        }
    }

    @Override
    public final void attach(PooledNode g) {
        // Arrays and hitbox are shared with the source, not copied, so changing their contents
        // affects every copy.
        Unit2 src = (Unit2) g;
        state = src.state;
        tier = src.tier;
        baseSpeed = src.baseSpeed;
        frames = src.frames;
        idleFrames = src.idleFrames;
        typeId = src.typeId;
        hitbox = src.hitbox;
        super.copyFrom(src);
    }

    public void render(Unit unit) {
        boolean alt;
        // Draw depth is 10 below the unit's y. isRemote selects hitbox variant 1.
        int depth = (int) (unit.posY + 10);
        alt = unit.isRemote;
        ActionFrame.play(hitbox, alt ? 1 : 0, posX, posY, depth, 1, 1);
        DrawCommand.drawById(typeId, unit, posX, posY);
        // The node removes itself right after drawing.
        GameScreen.current.removeNode(this);
    }

    @Override
    public final void onTick() {
        super.onTick();
        // When suspended, the actor shows idle frames and turns on collision 30 ticks later in
        // onFrame. Otherwise collision is set at once and nextAnimTick is turned off.
        if (GameScreen.suspended) {
            nextAnimTick = GameScreen.currentTime + 30;
            pressRandomKey(idleFrames);
            if (state == 0) updateCooldown();
        } else {
            nextAnimTick = -1;
            setCollision(1024, 0);
            pressRandomKey(frames);
        }
        syncHistory();
    }

    private int nextAnimTick;
    @Override
    public void onFrame() {
        // Exact equality means the check runs on a single tick only.
        if (state == 0 && GameScreen.currentTime == upgradeCheckTick) {
            if (SeededMath.chance(cooldown)) {
                // take over the definition of the next tier
                int index = getLayer() + 468 + 1;
                Unit2 src = (Unit2) PooledNode.pool[index];
                tier = src.tier;
                baseSpeed = src.baseSpeed;
                frames = src.frames;
                idleFrames = src.idleFrames;
                typeId = src.typeId;
                hitbox = src.hitbox;
                pressRandomKey(idleFrames);
            }
        }
        if (!actions.advance()) pressRandomKey(frames);
        if (GameScreen.currentTime == nextAnimTick) {
            setCollision(1024, 32);
        }
        applyMotion();
        syncHistory();
        // Speed 0.35 runs 0.25, 0.15, 0.05: it slides on the first two ticks and stops on the
        // third.
        speed = Math.max(speed - 0.1f, 0);
        pushX = speed * dirX;
        pushY = speed * dirY;
        boolean alt = speed > 0.1f;
        // Contact mask 2144 applies only while moving, and 0 once stopped.
        int motionFlags = alt ? 2144 : 0;
        setContactMask(motionFlags);
        if (alt) moveAndSlide(speed, 0);
    }

    @Override
    public void onBoundsChanged() {
        actions.id = (int) posY;
        GameScreen.addSprite(actions);
    }

    @Override
    public final void onAttach() {
        if (state == 0) updateCooldown();
    }

    public final int getLayer() {
        // Tiers 0–2 give 0, tiers 3–5 give 1, and tier 6 and up gives 2.
        return Math.min(tier / 3, 2);
    }

    public Unit2() {
    }

    @Override
    public PooledNode newInstance() {
        return new Unit2();
    }

    @Override
    public final PooledNode instantiate() {
        return this.combine(prototype, this);
    }
}
