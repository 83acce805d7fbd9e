/*
 * Base class for moving actors, built on two parts of motion. velX/velY is a velocity that decays
 * each applyMotion, and pushX/pushY is a per-tick drive. The horizontal hit box is mirrored to
 * match facing. onTick clears motion, applyMotion moves the actor and records the step in
 * deltaX/deltaY, and moveAndSlide uses that step to undo the move and reflect off stage geometry.
 * syncHistory then copies the position to both tickers and refreshes the integer bounds. Most
 * other members are overridable hooks with inert defaults, and grid contacts reach them through
 * onCollide.
 */
package game.entity;

import app.ui.Ticker;
import mojo.ByteReader;
import mojo.geom.Intersect;
import mojo.geom.Normal;
import mojo.geom.Path;
import mojo.geom.PathData;
import mojo.geom.Shape;
import mojo.geom.Vec2;
import mojo.util.ObjectList;
import mojo.util.SeededMath;

public abstract class Actor extends Entity
{
    /**
     * Shared by every actor, so the contents are only meaningful until the next call that writes
     * them.
     */
    protected static final Vec2 normalScratch = new Vec2();
    protected static final Vec2 reflectScratch = new Vec2();
    protected static final ObjectList pairScratch = new ObjectList();

    /**
     * Velocity that applyMotion moves toward zero each call; aimAt, scatter and moveAndSlide turn
     * it but keep its length.
     */
    protected float velX;
    protected float velY;
    /**
     * Drive added to the position each applyMotion without decay; faceMovement takes facing from
     * its x sign.
     */
    protected float pushX;
    protected float pushY;
    /**
     * Heading used by getAngle and computeBounce; when it is zero, getAngle falls back on facing.
     */
    protected float dirX;
    protected float dirY;
    /**
     * Set by setFacing; a negative value means the hit box is mirrored.
     */
    protected byte facing;
    protected boolean grounded;
    protected Shape shape;
    /**
     * Unmirrored box relative to the position, as read by readBounds; setFacing derives the
     * facing-aware edges from it.
     */
    protected short boundLeft;
    protected short boundTop;
    protected short boundRight;
    protected short boundBottom;
    /**
     * Facing-aware horizontal edges; overlaps, onDestroy and the stage queries use these with
     * boundTop and boundBottom.
     */
    protected int hitLeft;
    protected int hitRight;
    protected short category;
    protected short layer2;
    protected int state;
    protected int timer;
    protected int hitCooldownUntil;
    /**
     * Holds the time of the last onTimed call.
     */
    protected int score;
    protected int mask;
    protected long uid;
    protected float posX;
    protected float posY;
    /**
     * Actual displacement of the last applyMotion, which moveAndSlide subtracts to return to the
     * previous spot.
     */
    protected float deltaX;
    protected float deltaY;
    /**
     * Both tickers are kept at the same position and scale by syncHistory and setFacing.
     */
    protected final Ticker actions;
    protected final Ticker reactions;
    protected final Path scratchRect;
    protected float scale;

    // Nudges the direction in outB sideways by a small random amount,
    // switching sides if the nudge would turn it against outA.
    protected static void jitterDirection(Vec2 outA, Vec2 outB) {
        // Example: ref (1,0), base (0,1), amount 0.05 gives perp (-0.05,0), which faces away from
        // ref, so new is (-0.05,1); its dot with ref is negative, so the result becomes (0.05,1).
        float refX = outA.x;
        float refY = outA.y;
        float baseX = outB.x;
        float baseY = outB.y;
        float amount = SeededMath.nextBits(3) / 100.0f;
        float perpX = -baseY * amount;
        float perpY = amount * baseX;
        float sign = (refX * perpX + refY * perpY) < 0.0f ? 1.0f : -1.0f;
        float offX = perpX * sign;
        float newX = baseX + offX;
        float offY = perpY * sign;
        float newY = baseY + offY;
        float dot = refX * newX + refY * newY;
        if (dot < 0.0f) {
            newX = baseX - offX;
            newY = baseY - offY;
        }
        outB.set(newX, newY);
    }

    public static void computeBounce(Vec2 outA, Vec2 outB, float selfX, float selfY, float headingX, float headingY, float otherX, float otherY) {
        // outA is the unit vector from other to self. outB either blends the heading with it or
        // mirrors the heading about it. Example: self (10,0), other (0,0), heading (-1,0) gives u
        // (1,0) and dot -1, so the heading is reflected to (1,0).
        float diffX = selfX - otherX;
        float diffY = selfY - otherY;
        float dist = (float) Math.sqrt(diffX * diffX + diffY * diffY);
        float ux;
        float uy;
        if (dist > 0.1f) {
            ux = diffX / dist;
            uy = diffY / dist;
        } else {
            ux = -headingX;
            uy = -headingY;
        }
        outA.x = ux;
        outA.y = uy;
        float dot = headingX * ux + headingY * uy;
        float rx;
        float ry;
        // If the actor is already moving away, it is steered halfway toward the normal and not
        // reflected; the sum is non-zero because the dot is positive.
        if (dot > 0.0f) {
            float sumX = headingX + ux;
            float sumY = headingY + uy;
            float len = (float) Math.sqrt(sumX * sumX + sumY * sumY);
            rx = sumX / len;
            ry = sumY / len;
        } else {
            dot *= 2.0f;
            rx = headingX - ux * dot;
            ry = headingY - uy * dot;
        }
        outB.x = rx;
        outB.y = ry;
    }

    // A direction lying within 10 degrees of an axis is turned to exactly 10 degrees
    // off that axis; fails when the result would face away from a.
    protected static boolean clampAngle(Vec2 a, Vec2 b) {
        // The constants are sin and cos of 10 degrees. Example: b (0.05,0.9987) is near the y
        // axis, so r is (0,1) and perp is (-1,0); b·perp is negative, so the result is
        // (0.1736,0.9848). b is written only when true is returned.
        float ax = a.x;
        float ay = a.y;
        float bx = b.x;
        float by = b.y;
        float absBx = Math.abs(bx);
        float absBy = Math.abs(by);
        float cross;
        float rx;
        float ry;
        float cos;
        float sin;
        if (absBx < 0.17364818f) {
            ry = by > 0.0f ? 1.0f : -1.0f;
            rx = 0.0f;
        } else {
            if (!(absBy < 0.17364818f)) {
                return false;
            }
            rx = bx > 0.0f ? 1.0f : -1.0f;
            ry = 0.0f;
        }
        float perpX = -ry;
        // The 10-degree tilt goes to the side of the axis that b already lies on; exactly on the
        // axis counts as the positive side.
        cross = ((bx * perpX + by * rx) < 0.0f ? -1.0f : 1.0f) * 0.17364818f;
        cos = rx * 0.9848077f + perpX * cross;
        sin = ry * 0.9848077f + cross * rx;
        if (ax * cos + ay * sin <= 0.0f) {
            return false;
        }
        b.x = cos;
        b.y = sin;
        return true;
    }

    // Within 240 units of each other.
    public static boolean isNear(Actor actor, Actor other) {
        float dx = actor.posX - other.posX;
        float dy = actor.posY - other.posY;
        return dx * dx + dy * dy < 57600.0f;
    }

    public boolean isStuck() {
        return this.isDisabled();
    }

    public int getEnergy() {
        return 0;
    }

    public boolean isInvincible() {
        return false;
    }

    public int getAmmo() {
        return 0;
    }

    public int getHealth() {
        return 0;
    }

    public boolean isFlying() {
        return false;
    }

    public void onEvent(ActionSequence seq, int value) {
    }

    protected void onSequence(ActionSequence seq, boolean flag) {
    }

    public void applyEffect(Unit unit) {
    }

    public void removeEffect(Unit unit) {
    }

    public boolean isAllowed(int value) {
        return false;
    }

    public boolean isImmune(int value) {
        return false;
    }

    public LayerDef getSlot(int layer) {
        return null;
    }

    protected boolean isControllable() {
        return true;
    }

    public void onTouch(Actor other, int value) {
        this.onPulse(other, 58, (float) value);
    }

    // Ignored when the previous call was less than 4 ticks ago.
    public final void onTimed(Actor target, int tickDelta) {
        int current = GameScreen.currentTime;
        // The stored time is updated even when the call is dropped, so calls arriving every 3
        // ticks never fire.
        int diff = current - this.score;
        this.score = current;
        if (diff < 4) {
            return;
        }
        this.onPulse(target, 57, (float) tickDelta);
    }

    public boolean isDead() {
        return false;
    }

    protected int getKind() {
        return -1;
    }

    @Override
    protected final Path createShape() {
        return null;
    }

    public int getRank() {
        return 0;
    }

    public boolean isSolid() {
        return false;
    }

    public boolean isHostile() {
        return false;
    }

    public boolean canTarget(Actor other, int value) {
        return !this.isActive();
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean isActive() {
        return !this.isDisabled();
    }

    public int getLayer() {
        return 0;
    }

    public boolean isVisible() {
        return false;
    }

    public void onSpawn() {
    }

    protected final float getAngle() {
        // A zero heading falls back on facing: 0 radians for right, pi for left.
        return (this.dirX == 0.0f && this.dirY == 0.0f) ? (this.facing >= 0 ? 0.0f : 3.1415927f) : (float) Math.atan2(this.dirY, this.dirX);
    }

    protected final void resetMotion() {
        this.velX = 0.0f;
        this.velY = 0.0f;
        this.pushX = 0.0f;
        this.pushY = 0.0f;
    }

    protected final void applyMotion() {
        // Each velocity component is pulled toward zero by at most 0.18, so 0.5 becomes 0.32 and
        // 0.1 becomes 0.
        float clampedX = this.velX;
        clampedX += SeededMath.clamp(-clampedX, -0.18f, 0.18f);
        this.velX = clampedX;
        float clampedY = this.velY;
        clampedY += SeededMath.clamp(-clampedY, -0.18f, 0.18f);
        this.velY = clampedY;
        float newX = this.posX + this.velX + this.pushX;
        float newY = this.posY + this.velY + this.pushY;
        // Stored so moveAndSlide can undo exactly this step.
        this.deltaX = newX - this.posX;
        this.deltaY = newY - this.posY;
        this.posX = newX;
        this.posY = newY;
    }

    protected final void syncHistory() {
        this.actions.setPosition(this.posX, this.posY);
        this.reactions.setPosition(this.posX, this.posY);
        // Refreshes the integer grid bounds from the new position.
        this.onDestroy();
    }

    protected final void faceMovement() {
        // Zero push counts as left.
        this.setFacing(this.pushX > 0.0f ? 1 : -1);
    }

    // Faces left for negative values, right otherwise.
    protected final void faceSign(float f) {
        // The cast truncates, so a value such as -0.5 becomes 0 and faces right; any negative int
        // shifts to -1 or -2, and OR 1 makes both -1.
        int sign = (int) f;
        this.setFacing((sign >> 30) | 1);
    }

    protected void onCollide(Actor other) {
    }

    /** The grid reports contacts as Entities; actors handle them as actors. */
    @Override
    public void onCollide(Entity other) {
        if (other instanceof Actor) {
            this.onCollide((Actor) other);
        }
    }

    /** Credits a hit or a kill of victim to this actor; owners pass it on to their unit. */
    public void reportHit(Actor victim) {
    }

    protected final void aimAt(Actor target, float speed) {
        Vec2 normalTmp = normalScratch;
        Vec2 reflectTmp = reflectScratch;
        // Both the direction and the speed are replaced, while the velocity keeps its length and
        // is turned onto the new heading.
        this.reflectOff(normalTmp, reflectTmp, target);
        float dx = (this.dirX = reflectTmp.x);
        float dy = (this.dirY = reflectTmp.y);
        this.pushX = dx * speed;
        this.pushY = dy * speed;
        float vx = this.velX;
        float vy = this.velY;
        float mag = (float) Math.sqrt(vx * vx + vy * vy);
        this.velX = dx * mag;
        this.velY = mag * dy;
    }

    protected void onHit(Actor source, float hitX, float hitY, float power, int kind, boolean critical) {
    }

    public void onHitAt(Actor other, float x, float y, int amount, int type) {
    }

    protected void onHitBy(Actor other, int type) {
    }

    public void onPulse(Actor other, int type, float amount) {
    }

    protected void onSignal(Actor other, int type, int direction) {
    }

    protected void onEnter(Actor other, int type) {
    }

    protected void onExit(Actor other, int type) {
    }

    protected void onPierce(Actor other, int type) {
    }

    protected void reflectOff(Vec2 outA, Vec2 outB, Actor other) {
        computeBounce(outA, outB, this.posX, this.posY, this.dirX, this.dirY, other.posX, other.posY);
    }

    protected void resolveNormal(Vec2 outNormal, Vec2 outDir, PathData path, float dx, float dy) {
        // dx, dy is the unit direction of travel. When the actor is airborne inside a closed path,
        // it simply reverses. Otherwise the normals that do not point along the motion are summed,
        // normalized when there are several, and the motion is mirrored about the result.
        int count = path.commandCount;
        if (!this.grounded && path.isClosed() && dx * dx + dy * dy > 0.01f) {
            outNormal.x = -dx;
            outNormal.y = -dy;
            outDir.x = -dx;
            outDir.y = -dy;
            return;
        }
        int matchCount = 0;
        float sumX = 0.0f;
        float sumY = 0.0f;
        for (int i = 0; i < count; i++) {
            Normal normal = path.pointAt(i);
            float dot = normal.nx * dx + normal.ny * dy;
            if (!(dot > 0.0f)) {
                sumX += normal.nx;
                sumY += normal.ny;
                matchCount++;
            }
        }
        // Example: normals (0,-1) and (-1,0) sum to (-1,-1) and are scaled to (-0.707,-0.707);
        // with no match, the normal stays zero and the direction comes back unchanged.
        if (matchCount > 1) {
            float len = (float) Math.sqrt(sumX * sumX + sumY * sumY);
            sumX /= len;
            sumY /= len;
        }
        float dot2 = dx * sumX + dy * sumY;
        outNormal.x = sumX;
        outNormal.y = sumY;
        dot2 *= 2.0f;
        outDir.x = dx - dot2 * sumX;
        outDir.y = dy - dot2 * sumY;
    }

    public void onMessage(String message) {
    }

    // Turns roughly around, with up to 25 degrees of random spread.
    protected final void scatter(float speed) {
        // 0.017453292 converts the integer degree offset to radians; the velocity length is kept
        // as in aimAt.
        double angle = (float) Math.atan2(this.dirY, this.dirX)
                + 3.1415927f + SeededMath.randomIntRange(-0x19, 0x19) * 0.017453292f;
        this.dirX = (float) Math.cos(angle);
        this.dirY = (float) Math.sin(angle);
        this.pushX = this.dirX * speed;
        this.pushY = this.dirY * speed;
        float vx = this.velX;
        float vy = this.velY;
        float mag = (float) Math.sqrt(vx * vx + vy * vy);
        this.velX = this.dirX * mag;
        this.velY = mag * this.dirY;
    }

    protected final void setVelocity(float dx, float dy) {
        this.velX = dx;
        this.velY = dy;
    }

    protected final void pointAlong(Vec2 target, int offset) {
        // Projects the position forward by offset ticks of the current push.
        float newX = this.posX + this.pushX * offset;
        float newY = this.posY + this.pushY * offset;
        target.x = newX;
        target.y = newY;
    }

    public final void pressRandomKey(short[] keys) {
        int idx = SeededMath.nextModulo(keys.length - 1);
        short key = keys[idx];
        this.actions.setSheet(key, 1);
    }

    protected final boolean hasClearPath(float x, float y, Vec2 direction, Vec2 result) {
        float dx = x - this.posX;
        float dy = y - this.posY;
        // Targets level with or behind the given direction are rejected before the stage test;
        // result is the unnormalized offset to the target.
        if (direction.x * dx + direction.y * dy <= 0.0f) {
            return false;
        }
        Stage level = GameScreen.stage;
        if (Stage.rectHitsTri(this.posX, this.posY, x, y,
                this.hitLeft, this.boundTop, this.hitRight, this.boundBottom)) {
            return false;
        }
        result.set(dx, dy);
        return true;
    }

    protected final void scaleBounds(float xScale, float yScale) {
        // A negative scale mirrors the box, so min and max keep left ≤ right, and floor and ceil
        // round outward. Example: left -3, right 5, xScale -1.5 gives -8 and 5.
        float xl = (float) this.boundLeft * xScale;
        float xr = (float) this.boundRight * xScale;
        float yt = (float) this.boundTop * yScale;
        float yb = (float) this.boundBottom * yScale;
        this.boundLeft = (short) (int) Math.floor(Math.min(xl, xr));
        this.boundRight = (short) (int) Math.ceil(Math.max(xl, xr));
        this.boundTop = (short) (int) Math.floor(Math.min(yt, yb));
        this.boundBottom = (short) (int) Math.ceil(Math.max(yt, yb));
    }

    public boolean isBlocking() {
        return false;
    }

    public Actor() {
        this.actions = new Ticker();
        this.reactions = new Ticker();
        this.scratchRect = new Path();
        this.scale = 1.0f;
    }

    protected final void readBounds(ByteReader reader) {
        // Read in stream order left, top, right, bottom.
        this.boundLeft = (short) reader.readShort();
        this.boundTop = (short) reader.readShort();
        this.boundRight = (short) reader.readShort();
        this.boundBottom = (short) reader.readShort();
    }

    protected final boolean exceedsSpeed(float threshold) {
        float vx = this.velX;
        float vy = this.velY;
        return vx * vx + vy * vy > threshold * threshold;
    }

    public final void hitFromDirection(Actor other, float dx, float dy, float power, int type, boolean critical) {
        // A negative power flips the direction and is passed on as a positive value. Example:
        // (3,4) with power -2 gives direction (-0.6,-0.8) and power 2. Directions shorter than
        // 0.01 drop the hit.
        float mag = (float) Math.sqrt(dx * dx + dy * dy);
        if (mag < 0.01f) {
            return;
        }
        float sign = power < 0.0f ? -1.0f : 1.0f;
        float nx = dx * sign / mag;
        float ny = dy * sign / mag;
        this.onHit(other, nx, ny, Math.abs(power), type, critical);
    }

    protected final boolean overlaps(Actor other) {
        // The horizontal edges follow facing, while the vertical ones come straight from the
        // bounds.
        float aLeft = this.posX + this.hitLeft;
        float aTop = this.posY + this.boundTop;
        float aRight = this.posX + this.hitRight;
        float aBottom = this.posY + this.boundBottom;
        float bLeft = other.posX + other.hitLeft;
        float bTop = other.posY + other.boundTop;
        float bRight = other.posX + other.hitRight;
        float bBottom = other.posY + other.boundBottom;
        return Intersect.rectsOverlap(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom);
    }

    protected final boolean moveAndSlide(float friction, float maxSpeed) {
        Stage level = GameScreen.stage;
        // The stage is queried with the facing-aware hit box at the current position. No contact
        // clears grounded and reports false.
        float rayStartX = this.posX + this.hitLeft;
        float rayStartY = this.posY + this.boundTop;
        float rayEndX = this.posX + this.hitRight;
        float rayEndY = this.posY + this.boundBottom;
        PathData hit = Stage.rayQuery(rayStartX, rayStartY, rayEndX, rayEndY, false);
        if (hit == null) {
            this.grounded = false;
            return false;
        }
        float totalX = this.pushX + this.velX;
        float totalY = this.pushY + this.velY;
        float lenSq = totalX * totalX + totalY * totalY;
        // Near-zero total motion has no direction to reflect, so the contact is ignored and
        // grounded is left as it was.
        if (lenSq < 0.01f) {
            return false;
        }
        float den = (float) Math.sqrt(lenSq);
        // Relies on applyMotion having run this tick; the previous step is undone before the
        // reflected move is applied.
        this.posX -= this.deltaX;
        this.posY -= this.deltaY;
        this.deltaY = 0.0f;
        this.deltaX = 0.0f;
        Vec2 normalOut = normalScratch;
        Vec2 dirOut = reflectScratch;
        this.resolveNormal(normalOut, dirOut, hit, totalX / den, totalY / den);
        float ndx = (this.dirX = dirOut.x);
        float ndy = (this.dirY = dirOut.y);
        this.pushX = ndx * friction;
        this.pushY = ndy * friction;
        float svx = this.velX;
        float svy = this.velY;
        // The speed grows by maxSpeed and is capped at 10. Example: speed 3 with maxSpeed 2 gives
        // 5, and speed 9 gives 10.
        float newMag = Math.min(maxSpeed + (float) Math.sqrt(svx * svx + svy * svy), 10.0f);
        this.velX = ndx * newMag;
        this.velY = newMag * ndy;
        int oldLeft = this.hitLeft;
        this.faceMovement();
        // Keep the hit box in place when turning around changes its left edge.
        int leftDelta = this.hitLeft - oldLeft;
        this.posX -= leftDelta;
        this.applyMotion();
        this.syncHistory();
        return true;
    }

    @Override
    public void onTick() {
        // Each tick starts from rest and assumes the actor is grounded until moveAndSlide finds no
        // contact.
        this.velX = 0.0f;
        this.velY = 0.0f;
        this.pushX = 0.0f;
        this.pushY = 0.0f;
        this.deltaX = 0.0f;
        this.deltaY = 0.0f;
        this.grounded = true;
        this.collisionMask = 0;
    }

    @Override
    public final void onDestroy() {
        // Floor and ceil make the integer box cover the fractional one.
        this.left = (short) (int) Math.floor(this.posX + this.hitLeft);
        this.top = (short) (int) Math.floor(this.posY + this.boundTop);
        this.right = (short) (int) Math.ceil(this.posX + this.hitRight);
        this.bottom = (short) (int) Math.ceil(this.posY + this.boundBottom);
    }

    protected final void copyFrom(Actor other) {
        // Only the base bounds are copied; hitLeft and hitRight stay as they were until setFacing
        // runs.
        this.layer2 = other.layer2;
        this.boundLeft = other.boundLeft;
        this.boundTop = other.boundTop;
        this.boundRight = other.boundRight;
        this.boundBottom = other.boundBottom;
        super.copyFrom(other);
    }

    protected final boolean overlapsPoint(float x, float y) {
        Stage tilemap = GameScreen.stage;
        // Tests the hit box swept from the current position to (x, y).
        return Stage.rectHitsTri(this.posX, this.posY, x, y,
                this.hitLeft, this.boundTop, this.hitRight, this.boundBottom);
    }

    // Each configured effect rolls against its chance using the next 8 random bits.
    public final boolean applyProfile(Actor other, float hitX, float hitY, ModifierData2 chain) {
        // Returns false when the actor is inactive or canTarget accepts; otherwise true.
        if (!this.isActive()) return false;
        if (this.canTarget(other, chain.bodyFrame)) return false;
        // An effect uses up 8 bits only when it is configured, and it succeeds when the low byte
        // is below its chance field; a chance of 64 fires 64 times in 256. The first word serves
        // up to four rolls and a fresh word serves the last three.
        int bits = SeededMath.nextBits(32);
        boolean canAct = isControllable();
        if (chain.bodyScale > 0.0f) {
            if ((bits & 0xFF) < chain.bodySprite) {
                this.onPulse(other, chain.bodyFrame, chain.bodyScale);
            }
            bits >>= 8;
        }
        if (canAct && chain.specialDelay > 0) {
            if ((bits & 0xFF) < chain.specialSprite) {
                this.hitFromDirection(other, hitX, hitY, chain.specialFrame, chain.specialDelay, false);
            }
            bits >>= 8;
        }
        // Disabled actors receive only the first two effects.
        if (this.isDisabled()) return true;
        if (chain.frontFrame > 0) {
            if ((bits & 0xFF) < chain.frontSprite) this.onEnter(other, chain.frontFrame);
            bits >>= 8;
        }
        if (chain.backFrame > 0) {
            if ((bits & 0xFF) < chain.backSprite) this.onSignal(other, chain.backFrame, 1);
            bits >>= 8;
        }
        bits = SeededMath.nextBits(32);
        if (chain.sideFrame > 0) {
            if ((bits & 0xFF) < chain.sideSprite) this.onHitBy(other, chain.sideFrame);
            bits >>= 8;
        }
        if (chain.topFrame > 0) {
            if ((bits & 0xFF) < chain.topSprite) this.onPierce(other, chain.topFrame);
            bits >>= 8;
        }
        if (chain.bottomFrame > 0 && (bits & 0xFF) < chain.bottomSprite) {
            this.onExit(other, chain.bottomFrame);
        }
        return true;
    }

    public final void pressKey(int position) {
        this.actions.setSheet(position, 1);
    }

    public final void releaseKey(int position) {
        this.reactions.setSheet(position, 0);
    }

    protected final void ensureKey(int position) {
        // Only a missing sheet is initialized, so a sheet already pressed is not cleared.
        if (!this.actions.hasSheet(position)) {
            this.actions.setSheet(position, 0);
        }
    }

    protected float getMass() {
        return 1.0f;
    }

    // Branch-free mirroring of the horizontal hit box: mask is -1 when facing left, 0 otherwise.
    protected final void setFacing(int dir) {
        facing = (byte) dir;
        // Example: bounds left -4 and right 10 give hitLeft -10 and hitRight 4 when facing left,
        // or -4 and 10 when facing right.
        int mask = dir >> 0x1f;
        short right = this.boundRight;
        int inverse = ~mask;
        short left = this.boundLeft;
        hitLeft = (-right & mask) | (inverse & left);
        hitRight = (mask & -left) | (right & inverse);
        float scale = this.actions.scaleY;
        // dir mirrors the tickers, so it is expected to be exactly 1 or -1.
        float speed = dir * scale;
        this.actions.setScale(speed, scale);
        this.reactions.setScale(speed, scale);
    }
}
