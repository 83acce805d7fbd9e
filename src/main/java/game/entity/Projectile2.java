/*
 * An actor that rests until struck, then flies with a power value that shrinks on each contact and
 * drains over time, through phases 0 at rest, 1 launched and 2 coasting. onHitAt and onPulse aim
 * it and call launch; onFrame moves it and steps the phase down as power falls; onCollide and
 * resolveNormal decelerate it on contact. While launched it pulses matching actors it touches, and
 * it forwards collisions to the actor that last launched it.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.geom.PathData;
import mojo.geom.Vec2;

public final class Projectile2 extends Actor {

    private static final int PHASE_LAUNCHED = 1;
    private static final int PHASE_COASTING = 2;

    private static final float DECEL_RATE = 0.04f;

    protected float maxPower;
    protected float minPower;
    protected float decayRate;
    /**
     * Despite the name, launchSound is the sheet shown once coasting ends, and hitSound is the key
     * released by reset.
     */
    protected short launchSound;
    protected short hitSound;
    protected short slowFrame;
    protected short fastFrame;
    protected short idleFrame;
    protected short extraFrame;

    private int phase;

    private float currentPower;
    private Actor target;

    /**
     * With maxPower 20 and decayRate 0.8, contacts take power from 20 to 16, 12.8, 10.24 and then
     * 8.19, below minPower 10, which switches to the slow frame; below 1 coasting starts.
     */
    private void decelerate() {
        currentPower *= decayRate;
        if (currentPower < 1f) {
            phase = PHASE_COASTING;
            actions.setSheet(this.idleFrame, 1);
            return;
        }
        if (currentPower < minPower) {
            ensureKey(this.slowFrame);
        }
    }

    /**
     * newTarget becomes the actor that onCollide(Actor) forwards to, and the push velocity is
     * power times direction.
     */
    private void launch(Actor newTarget, float dirX, float dirY, float power) {
        this.dirX = dirX;
        this.dirY = dirY;
        this.target = newTarget;
        this.currentPower = power;

        this.pushX = currentPower * this.dirX;
        this.pushY = currentPower * this.dirY;

        phase = PHASE_LAUNCHED;

        short frame = currentPower < minPower ? this.slowFrame : this.fastFrame;

        actions.setSheet(frame, 0);
        faceSign(pushX);
        GameScreen.setSlotFromX(posX, 0x2aa);

        setCollision(0x800, 0x96b);
    }

    private void reset() {

        currentPower = 0;

        dirX = 1;
        dirY = 0;
        resetMotion();
        target = null;
        this.timer = -1;

        hitCooldownUntil = -1;

        actions.id = (int) this.posY;
        actions.layer = 1;
        actions.setPosition(posX, posY);
        reactions.layer = 0;

        flipped = true;

        setCollision(0x800, 0x800);
        phase = 0;
        actions.setSheet(idleFrame, 1);

        releaseKey(this.hitSound);
        setFacing(1);
        syncHistory();
    }

    /**
     * findBestTarget compares this with its owner's layer, so while launched it can earn the
     * higher-layer bit.
     */
    @Override
    public final int getLayer() {
        if (phase == PHASE_LAUNCHED) {
            return 100;
        }
        return 0;
    }

    /**
     * With no launching actor the collision goes to GameScreen.unit, and every collision reaching
     * the unit, including through a target that is the unit, adds to Unit.bonusCount.
     */
    @Override
    public final void onCollide(Actor other) {
        Actor receiver = this.target;
        if (receiver == null) {
            receiver = GameScreen.unit;
        }

        receiver.onCollide(other);

        if (receiver == GameScreen.unit) {
            Unit.bonusCount++;
        }
    }

    @Override
    public final void onHitAt(Actor source, float x, float y, int angle, int flags) {

        float power;
        float launchPower;
        double angleRad;

        this.posX = x;
        this.posY = y;

        reset();

        power = maxPower;

        angleRad = angle * 0.017453292f;
        // With maxPower 20 this is 3.6, already below minPower, so onFrame drains 0.01 per frame
        // and coasting begins after about 260 frames.
        launchPower = power * 0.18f;

        launch(source, (float) Math.cos(angleRad), (float) Math.sin(angleRad), launchPower);
    }

    @Override
    public final void onPulse(Actor source, int message, float param3) {

        if (param3 == 0f) {
            return;
        }

        // Only message 0x3a with a nonzero parameter launches it, at full maxPower, away from the
        // source.
        if ((message == 0x3a ? 1 : 0) == 0) {
            return;
        }

        float dx = source.posX - posX;
        float dy = source.posY - posY;

        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float power = maxPower;

        // Within 0.1 units the offset gives no usable direction, so the source's own direction
        // reversed is used.
        float awayX = length > 0.1f ? -dx / length : -source.dirX;
        float awayY = length > 0.1f ? -dy / length : -source.dirY;

        launch(source, awayX, awayY, power);
    }

    /**
     * While not launched it reacts only to a category-0x800 entity, cast to Projectile2, taking
     * over its power and target. While launched, actors matching 0x16a are pulsed with 0x3c at
     * most once per 3 ticks: a hit at time 100 sets their cooldown to 103, so the next can come at
     * 104.
     */
    @Override
    public final void onCollide(Entity other) {

        Actor actor = (Actor) other;
        int type;

        decelerate();

        type = other.getCategory();

        if (!isVisible()) {
            if (type == 0x800) {
                Projectile2 projectile = (Projectile2) other;
                aimAt(projectile, projectile.currentPower);
                faceMovement();
                launch(projectile.target, dirX, dirY, projectile.currentPower);
            }
            return;
        }

        aimAt(actor, currentPower);
        faceMovement();

        if ((type & 0x16a) == 0) {
            return;
        }

        int now = GameScreen.currentTime;

        if (now > actor.hitCooldownUntil) {
            now += 3;
            actor.hitCooldownUntil = now;
            actor.onPulse(this, 0x3c, 1.0f);

            GameScreen.setSlotFromX(posX, 0x24a);
        }
    }

    @Override
    public final void onEvent(ItemDef2 item) {

        Sprite icon = item.owner;

        posX = icon.x;
        posY = icon.y;

        reset();
    }

    /**
     * minPower is derived as half of maxPower rather than read.
     */
    @Override
    public final void read(ByteReader reader) {

        maxPower = reader.readFloat();
        decayRate = reader.readFloat();
        minPower = maxPower * 0.5f;

        readBounds(reader);

        this.launchSound = (short) reader.readShort();
        this.hitSound = (short) reader.readShort();
        this.slowFrame = (short) reader.readShort();
        this.fastFrame = (short) reader.readShort();
        this.idleFrame = (short) reader.readShort();
    }

    @Override
    protected final void resolveNormal(Vec2 position, Vec2 normal, PathData path, float param4, float param5) {

        super.resolveNormal(position, normal, path, param4, param5);

        dirX = normal.x;
        dirY = normal.y;

        decelerate();

        pushX = currentPower * dirX;
        pushY = currentPower * dirY;

        faceMovement();
    }

    @Override
    public final void attach(PooledNode source) {
        Projectile2 other = (Projectile2) source;

        this.maxPower = other.maxPower;
        this.minPower = other.minPower;
        this.decayRate = other.decayRate;

        this.launchSound = other.launchSound;
        this.hitSound = other.hitSound;

        this.slowFrame = other.slowFrame;
        this.fastFrame = other.fastFrame;
        this.idleFrame = other.idleFrame;
        this.extraFrame = other.extraFrame;

        super.copyFrom(other);
    }

    /**
     * Launched power drains 0.01 per frame once below minPower and turns to coasting below 1;
     * coasting drains 0.04 per frame, so from 0.99 it reaches 0 after 25 frames and returns to
     * rest.
     */
    @Override
    public final void onFrame() {

        if (target != null && target.isStuck()) {
            target = null;
        }

        actions.advance();

        reactions.advance();

        switch (phase) {
            case PHASE_LAUNCHED:
                applyMotion();
                syncHistory();

                if (currentPower < minPower) {
                    currentPower = Math.max(currentPower - 0.01f, 0);
                    pushX = currentPower * dirX;
                    pushY = currentPower * dirY;
                }

                if (currentPower < 1f) {
                    phase = PHASE_COASTING;
                    actions.setSheet(idleFrame, 1);
                }
                break;

            case PHASE_COASTING:
                applyMotion();
                syncHistory();

                currentPower = Math.max(currentPower - DECEL_RATE, 0);

                pushX = currentPower * dirX;
                pushY = currentPower * dirY;

                if (currentPower == 0) {
                    phase = 0;
                    actions.setSheet(launchSound, 0);

                    setCollision(2048, 2048);
                }
                break;
        }

        if (currentPower > 0) {
            moveAndSlide(currentPower, 0);
        }
    }

    @Override
    public final void onBoundsChanged() {

        actions.id = (int) this.posY;

        GameScreen.addSprite(actions);
        GameScreen.addSprite(reactions);
    }

    @Override
    public final PooledNode instantiate() {
        return combine(this, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new Projectile2();
    }

    @Override
    public final boolean isVisible() {
        return phase == PHASE_LAUNCHED;
    }

}
