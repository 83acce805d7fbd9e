/*
 * Runs a turret that fires volleys: it waits until its interval has passed since the last shot,
 * optionally plays a ready animation, then fires up to maxRepeats shots, each one after the
 * previous animation finishes, and goes back to waiting. onEvent places it from level data and
 * leaves it dormant with nextTick at Integer.MAX_VALUE. onAttach schedules the first volley unless
 * the turret has a collision mask, in which case handleEvent starts it when triggered. onFrame
 * switches between phase 0, waiting, and phase 1, firing through fireShot, and a pooled
 * AutoCastBehavior made lazily from bulletType is reused across volleys.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.ItemExt;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;

public final class Turret2 extends Actor {
    private short startSound;
    private short maxRepeats;
    private short interval;
    private short bulletType;
    private ActionFrame bulletPath;
    private String animName;
    private int phase;
    private int nextTick;
    private AutoCastBehavior bullet;
    private Object target;
    private int busy;
    private int shotCount;
    private int lastShotTick;
    private short readySound = -1;
    private short idleSound = -1;
    private short shootSound = -1;

    private boolean fireShot() {
        int now = GameScreen.currentTime;
        // A new shot starts only after the previous animation has finished, and lastShotTick is
        // updated on every such check, including the one that ends the volley. With maxRepeats 3
        // and interval 40, three idle checks fire shots; the fourth, at tick T, stops firing, and
        // onFrame then schedules the next volley for T plus 40 if isCollisionReady holds.
        if (!this.actions.isRunning()) {
            this.lastShotTick = now;
            int shots = this.shotCount;
            if (shots >= this.maxRepeats) {
                this.stopFiring();
                return false;
            }
            this.shotCount = shots + 1;
            this.actions.setSheet(this.shootSound, 1);
            if (this.bullet != null) {
                this.bullet.recomputeTarget();
            }
            ActionFrame.play(this.bulletPath, 0, this.posX, this.posY, (int) this.posY, 1.0f, 1.0f);
        }
        // Once the volley has fired a shot, the bullet advances every frame, not only when a shot
        // starts.
        if (this.shotCount > 0 && this.bullet != null) {
            this.bullet.advanceSteps();
        }
        return true;
    }

    private void stopFiring() {
        // Only the first call in a volley plays the idle animation.
        if (this.busy == 0) {
            return;
        }
        this.busy = 0;
        if (this.idleSound != -1) {
            this.actions.setSheet(this.idleSound, 1);
        }
    }

    @Override
    public final void onAddedTo(Stage stage) {
        attachByNames(this.animName);
    }

    @Override
    public final void reportHit(Actor victim) {
        if (this.target instanceof Unit) {
            ((Unit) this.target).reportHit(victim);
        }
    }

    @Override
    public final void onEvent(ItemDef2 def) {
        ItemExt ext = (ItemExt) def;
        this.animName = ext.name;
        this.target = null;
        this.busy = 0;
        this.shotCount = Integer.MAX_VALUE;
        this.lastShotTick = 0;
        Sprite sprite = def.owner;
        this.posX = sprite.x;
        this.posY = sprite.y;
        float scaleX = sprite.scaleX;
        scaleBounds(scaleX, sprite.scaleY);
        this.actions.id = (int) this.posY;
        this.actions.layer = 1;
        this.actions.copyTransformFrom(sprite);
        this.flipped = false;
        this.phase = 0;
        this.nextTick = Integer.MAX_VALUE;
        this.actions.setSheet(this.startSound, 1);
        setFacing((scaleX > 0.0f ? 1 : -1));
        syncHistory();
    }

    @Override
    public final void read(ByteReader reader) {
        // Shifting the three flag bits up and back down leaves remaining equal to them: bit 0 adds
        // readySound, bit 1 adds idleSound and bit 2 adds bulletPath. Fields come as startSound,
        // shootSound, the optional sounds, maxRepeats, interval, bulletType, then the optional
        // path. With bits 101, readySound and bulletPath are read, and idleSound stays -1.
        int flags = reader.readBits(3) << 1;
        this.startSound = (short) reader.readShort();
        this.shootSound = (short) reader.readShort();
        // optional sounds and path are present depending on the flag bits
        int remaining = flags >> 1;
        if ((remaining & 1) != 0) {
            this.readySound = (short) reader.readShort();
        }
        remaining >>= 1;
        if ((remaining & 1) != 0) {
            this.idleSound = (short) reader.readShort();
        }
        this.maxRepeats = (short) reader.readShort();
        this.interval = (short) reader.readShort();
        this.bulletType = (short) reader.readShort();
        if (((remaining >> 1) & 1) != 0) {
            this.bulletPath = ActionFrame.fromReader(reader);
        }
    }

    @Override
    public final void attach(PooledNode node) {
        Turret2 source = (Turret2) node;
        this.startSound = source.startSound;
        this.readySound = source.readySound;
        this.idleSound = source.idleSound;
        this.shootSound = source.shootSound;
        this.maxRepeats = source.maxRepeats;
        this.interval = source.interval;
        this.bulletType = source.bulletType;
        this.bulletPath = source.bulletPath;
        super.copyFrom(source);
    }

    @Override
    public final void onFrame() {
        this.actions.advance();
        switch (this.phase) {
            case 0:
                if (GameScreen.currentTime >= this.nextTick && !this.actions.isRunning()) {
                    // When the wait ends early, as after handleEvent sets nextTick to 0, the
                    // turret reschedules for the end of the interval and replays startSound.
                    if (GameScreen.currentTime - this.lastShotTick >= this.interval) {
                        this.phase = 1;
                        this.busy = 1;
                        this.shotCount = 0;
                        if (this.bullet == null) {
                            short type = this.bulletType;
                            if (type != -1) {
                                // The bullet is taken from the shared pool once and kept; a
                                // bulletType of -1 means volleys fire with no bullet.
                                this.bullet = (AutoCastBehavior) PooledNode.pool[type].instantiate();
                                this.bullet.playerId = 8;
                            }
                        }
                        AutoCastBehavior shot = this.bullet;
                        if (shot != null) {
                            shot.owner = this;
                            shot.target = null;
                        }
                        // With a ready animation, the first shot waits for it, since phase 1 calls
                        // fireShot each frame and it fires only after the animation finishes.
                        if (this.readySound != -1) {
                            this.actions.setSheet(this.readySound, 1);
                            return;
                        }
                        this.actions.updateTransform();
                        this.fireShot();
                        return;
                    }
                    this.nextTick = this.lastShotTick + this.interval;
                    this.actions.setSheet(this.startSound, 1);
                }
                break;
            case 1:
                if (this.busy == 1 && this.fireShot()) {
                    break;
                }
                this.phase = 0;
                // Without isCollisionReady, the turret stays idle until handleEvent resets
                // nextTick.
                this.nextTick = this.isCollisionReady() ? this.lastShotTick + this.interval : Integer.MAX_VALUE;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(this.actions);
    }

    @Override
    public final void onAttach() {
        // The first volley comes half an interval after attach, and lastShotTick is back-dated so the
        // interval check passes then. With interval 40 at tick 100, nextTick is 120 and lastShotTick
        // is 60.
        this.nextTick = GameScreen.currentTime + this.interval / 2;
        this.lastShotTick = GameScreen.currentTime - this.interval;
        // A turret with a collision mask does not fire on its own and waits for handleEvent.
        if (this.collisionMask != 0) {
            this.nextTick = Integer.MAX_VALUE;
        }
    }

    @Override
    public final void handleEvent(int type, Object sender, Object instigator) {
        if (collide(sender, instigator)) {
            this.nextTick = 0;
            this.target = instigator;
        }
    }

    @Override
    public final PooledNode instantiate() {
        return combine(this, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new Turret2();
    }
}
