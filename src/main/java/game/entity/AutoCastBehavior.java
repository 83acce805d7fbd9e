/*
 * Runs a list of timed steps for an owning actor inside an ActionSequence, each step spawning one
 * projectile. readSteps decodes the steps into a flat short array that attach shares with pooled
 * copies. execute either fires every step at once, when no step has a nonzero delay, or adds the
 * behavior to the scene so onFrame fires each step once its delay tick is reached. recomputeTarget
 * picks one shared target for modes 3, 5 and 6 through findBestTarget, and issueOrder turns each
 * step into a projectile by mode. When stepping ends or a step fails, resetTarget reports finish
 * or cancel to the sequence.
 */
package game.entity;

import app.ui.Ballistics;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.geom.Vec2;
import mojo.util.SeededMath;

// Timed sequence of steps fired from the owner: each step spawns a projectile
// once its delay tick is reached, aimed according to the current mode.
public final class AutoCastBehavior extends Action {

    private static final float PI = 3.1415927f;

    private static final Vec2 scratchPos = new Vec2();
    private static final Vec2 scratchTarget = new Vec2();

    Actor owner;
    /**
     * Kept while non-null, so recomputeTarget reuses it; cleared by resetTarget, reset, or onFrame
     * once it reports disabled.
     */
    Actor target;

    float idleAngle;

    protected int playerId;

    private short mode;

    /**
     * Minimum and maximum range for findBestTarget; readSteps defaults them to 80, or 160 in modes
     * 5 and 7, and 0x7fff unless the stream overrides both.
     */
    private short searchRadius;
    private short maxRadius;

    private short stepCount;
    /**
     * Six shorts per step: pool item id, delay tick, then speed, angle in degrees and spread each
     * scaled by 64, then x offset.
     */
    private short[] steps;
    /**
     * True when some step has a nonzero delay; execute then runs the steps over frames instead of
     * all at once.
     */
    private boolean hasSteps;

    private ActionSequence group;
    private int tickCounter;
    private int stepIndex;
    private boolean active;
    private short soundId = -1;

    /**
     * Multiplies the summed angle by π/360, mirroring it as 360 minus the sum for a negative sign:
     * with -110 and 135 the sum is 25, giving about 0.218 radians, or about 2.923 when mirrored.
     */
    public static float wrapAngleRadians(int base, int offset, int sign) {
        int sum = base + offset;
        if (sign < 0) {
            return (360 - sum) * 0.008726646f;
        }
        return sum * 0.008726646f;
    }

    private Movable createTargetedOrder(int i) {
        if (target == null) {
            return null;
        }

        short itemId = steps[i * 6];

        LaserBeam beam = (LaserBeam) ((Movable) PooledNode.pool[itemId]).instantiate();
        beam.target = target;
        beam.setCollision(0, 0);

        return beam;
    }

    /**
     * Returns the candidate with the highest packed score, or null when none passes. A candidate
     * must share a bit with soughtType, share none with dismissMask, not be the owner, and have
     * its pointAlong sample point within maxRange; radius2 adds a half-plane test on dx, and
     * radius3 with radius4 a bearing cone.
     */
    static Actor findBestTarget(Actor owner, int soughtType, int dismissMask, int preferredMask, int disdainedMask, int minRange, int maxRange, int radius, float radius2, float radius3, float radius4) {
        Stage stage = GameScreen.stage;

        float ownerX = owner.posX;
        float ownerY = owner.posY;

        int ownerLayer = owner.getLayer();

        Vec2 scratch = AutoCastBehavior.scratchPos;
        // With radius2 of 0 the dot product is always 0, so this floor lets every candidate pass;
        // otherwise candidates whose dx has the opposite sign to radius2 are dropped.
        float max = radius2 == 0 ? -Float.MAX_VALUE : 0;

        int dist = ((owner.facing >> 31) & 1) ^ 1;
        int bestDist = 0xfff;

        Actor selected = null;
        int bestScore = -1;

        for (Entity node = GameScreen.current.sortedNodes(); node != null; node = node.sortedNext) {
            int flags = node.getCategory();
            if (((flags & soughtType) == 0) || (flags & dismissMask) != 0) {
                continue;
            }
            Actor candidate = (Actor) node;
            if (candidate == owner) {
                continue;
            }

            candidate.pointAlong(scratch, radius);

            float pointX = scratch.x;
            float pointY = scratch.y;

            float dx = pointX - ownerX;
            float dy = pointY - ownerY;
            float dot = (dx * radius2) + (dy * 0f);

            if (dot < max) {
                continue;
            }

            if (radius4 < PI) {
                float ang = (float) Math.atan2(dy, dx);

                float angleDelta = SeededMath.angleDifference(radius3, ang);
                if (Math.abs(angleDelta) > radius4) {
                    continue;
                }
            }

            int preferred = (flags & preferredMask) != 0 ? 1 : 0;
            int grounded = candidate.isFlying() ? 0 : 1;

            int clearSight = Stage.rayHits(ownerX, ownerY, pointX, pointY) ? 0 : 1;
            int higherLayer = candidate.getLayer() > ownerLayer ? 1 : 0;
            int disdained = (flags & disdainedMask) != 0 ? 1 : 0;

            int distRel = (int) SeededMath.distance(ownerX, ownerY, pointX, pointY);
            int capTarget = Math.min(candidate.getAmmo(), 15);

            // dir2 is 1 when the candidate lies on the side the owner faces: dx above 0 with
            // facing not negative, or dx at most 0 with facing negative.
            int behind = dx > 0 ? 0 : 1;
            int dir2 = behind ^ dist;

            if (distRel > maxRange) {
                continue;
            }
            if (distRel > 320) {
                higherLayer = 0;
            }

            // Ranking criteria packed into one int, most significant first.
            int score = (preferred << 21) | (clearSight << 20) | (grounded << 19) | (higherLayer << 18) | (disdained << 17);
            // Bit 21 preferred, 20 clear sight (rayHits false), 19 grounded, 18 higher layer, 17
            // disdained match, 13 to 16 ammo capped at 15, 12 facing side, low 12 bits 0xfff minus
            // distance; nearer wins only on a tie above: 100 and 200 units give 3995 and 3895.
            score |= (capTarget << 13) | (dir2 << 12) | (bestDist - distRel);

            // Candidates closer than minRange drop to 0 unless on a higher layer; since bestScore
            // starts at -1, such a candidate is still returned when nothing scores higher.
            if (higherLayer == 0 && distRel < minRange) {
                score = 0;
            }

            if (score > bestScore) {
                bestScore = score;
                selected = candidate;
            }
        }

        return selected;
    }

    /**
     * Reports finish when complete or the inherited enabled flag is true, cancel otherwise;
     * callers pass active, so a run with a failed step is cancelled only when enabled is false.
     */
    private void resetTarget(boolean complete) {

        target = null;
        idleAngle = 0;

        boolean flag = complete | enabled;

        if (flag) {
            group.onActionFinished(this);
            return;
        }

        group.onActionCancelled(this);
    }

    /**
     * Returns false when the mode yields no projectile, which stops advanceSteps; otherwise the
     * projectile gets playerId and owner and joins the scene.
     */
    private boolean issueOrder(Actor source, int order) {
        Movable projectile;
        switch (this.mode) {
            case 0:
                projectile = scatterProjectiles(source, order, 0);
                break;
            case 1:
                projectile = scatterProjectiles(source, order, source.getAngle());
                break;
            case 2:
                if (source.facing >= 0) {
                    projectile = scatterProjectiles(source, order, 0);
                    break;
                }
                projectile = scatterProjectiles(source, order, PI);
                break;
            case 3:
                if (source.isAllowed(3)) {
                    projectile = patternProjectiles(source, order);
                    break;
                }
                projectile = trackProjectiles(source, order);
                break;
            case 4:
                projectile = seekProjectiles(source, order);
                break;
            case 5:
                projectile = targetedProjectiles(source, order);
                break;
            case 6:
                projectile = createTargetedOrder(order);
                break;
            case 7:
                projectile = targetedSpawn(source, order);
                break;
            default:
                projectile = null;
                break;
        }
        if (projectile == null) {
            return false;
        }
        projectile.playerId = this.playerId;
        projectile.owner = source;
        GameScreen.current.addNode(projectile);
        return true;
    }

    /**
     * Leads the target by its push velocity over the Ballistics intercept time capped at
     * maxFrames, clamped to x 160 to 1440 and y 160 to 880: a target at (500, 400) pushing (2, 0)
     * with time 20 and cap 30 gives (540, 400). A negative time leaves the current position and
     * returns false.
     */
    private static boolean computeApproachPoint(Vec2 output, Actor target, float shooterX, float shooterY, float speed, int maxFrames) {
        float targetX = target.posX;
        float targetY = target.posY;
        float pushX = target.pushX;
        float pushY = target.pushY;

        float dx = targetX - shooterX;
        float dy = targetY - shooterY;

        float interceptTime = Ballistics.interceptTime(speed, dx, dy, pushX, pushY);
        float frames = Math.min(interceptTime, maxFrames);
        if (frames < 0) {
            output.x = targetX;
            output.y = targetY;
            return false;
        }
        output.x = SeededMath.clamp(targetX + pushX * frames, 160, 1440f);
        output.y = SeededMath.clamp(targetY + pushY * frames, 160, 880f);
        return true;
    }

    private Movable targetedProjectiles(Actor actor, int i) {
        Movable projectile = (HomingProjectile) scatterProjectiles(actor, i, actor.getAngle());

        projectile.target = target;
        return projectile;
    }

    /**
     * Spawns at the owner without x offset, aiming at the target's lead point capped at 150
     * frames, or along the owner's angle with no target; even step indexes take the negative
     * random spread and odd ones the positive.
     */
    private Movable patternProjectiles(Actor origin, int i) {
        int offset = i * 6;
        short itemId = steps[offset];

        Movable top = (Movable) PooledNode.pool[itemId];

        float s = steps[offset + 2] / 64f;
        float yOffset = steps[offset + 3] / 64f;
        float rand = steps[offset + 4] / 64f;

        float x = origin.posX;
        float y = origin.posY;
        float t = (2 * (i & 1) - 1) * SeededMath.randomFloat(rand);
        float radians;

        Actor ally = target;

        if (ally == null) {
            radians = origin.getAngle();
        } else {

            Vec2 scratch = AutoCastBehavior.scratchTarget;
            int maxFrames = 150;
            computeApproachPoint(scratch, ally, x, y, s, maxFrames);
            radians = (float) Math.atan2(scratch.y - y, scratch.x - x);
        }

        radians += (yOffset + t) * 0.017453292f;

        float vx = (float) Math.cos(radians);
        float vy = (float) Math.sin(radians);

        Movable result = (Movable) top.instantiate();

        result.setPosition(x, y);
        result.setSpeedScale(s);
        result.setHorizontalVelocity(vx, vy);
        result.setCollision(16, 0x86b);

        return result;
    }

    private Movable trackProjectiles(Actor origin, int i) {
        int offset = i * 6;
        short itemId = steps[offset];

        Movable proto = (Movable) PooledNode.pool[itemId];

        float speed = steps[offset + 2] / 64f;
        short xOff = steps[offset + 5];

        float x = origin.posX + (origin.facing * xOff);
        float y = origin.posY;

        Actor target = this.target;
        float dirY;
        float dirX;
        if (target == null) {

            float angle = idleAngle;

            float facing = origin.facing;

            dirX = (float) Math.cos(angle) * facing;
            dirY = (float) Math.sin(angle);

        } else {
            Vec2 scratch = AutoCastBehavior.scratchTarget;
            // Targets whose collision category is exactly 1 get a shorter lead of 30 frames.
            int maxFrames = target.getCategory() == 1 ? 30 : 100;
            computeApproachPoint(scratch, target, x, y, speed, maxFrames);

            float dx = scratch.x - x;
            float dy = scratch.y - y;

            float invLength = 1f / (float) Math.sqrt(dx * dx + dy * dy);

            dirX = dx * invLength;
            dirY = dy * invLength;

        }

        Movable clone = (Movable) proto.instantiate();
        clone.setPosition(x, y);
        clone.setSpeedScale(speed);
        clone.setHorizontalVelocity(dirX, dirY);
        clone.setCollision(16, 2155);
        return clone;
    }

    /**
     * Mode 4 searches a new target on every step instead of using the shared one, with sought type
     * 11, preferred mask 8, sample radius 10 and no cone limit; with none found it fires in a
     * random direction.
     */
    private Movable seekProjectiles(Actor origin, int i) {
        int offset = i * 6;
        short itemId = steps[offset];

        Movable proto = (Movable) PooledNode.pool[itemId];

        float speed = steps[offset + 2] / 64f;
        short xOff = steps[offset + 5];

        float x = origin.posX + (origin.facing * xOff);
        float y = origin.posY;

        Actor target = findBestTarget(origin, 11, 0, 8, 0, searchRadius, maxRadius, 10, 0, 0, PI);

        float dirY;
        float dirX;
        if (target == null) {

            float angle = SeededMath.randomIntRange(-180, 180) * 0.017453292f;

            dirX = (float) Math.cos(angle);
            dirY = (float) Math.sin(angle);

        } else {
            Vec2 scratch = AutoCastBehavior.scratchTarget;
            int maxFrames = target.isAllowed(3) ? 30 : 100;
            computeApproachPoint(scratch, target, x, y, speed, maxFrames);

            float dx = scratch.x - x;
            float dy = scratch.y - y;
            float invLength = 1f / (float) Math.sqrt(dx * dx + dy * dy);

            dirX = dx * invLength;
            dirY = dy * invLength;
        }

        Projectile result = (Projectile) proto.instantiate();
        result.setPosition(x, y);
        result.setSpeedScale(speed);
        result.setHorizontalVelocity(dirX, dirY);
        result.setCollision(16, 2155);

        return result;
    }

    /**
     * Mode 7 lobs an ArcProjectile at a freshly searched target's lead point, or at a random point
     * inside the same bounds computeApproachPoint clamps to, using the step angle as launch
     * elevation.
     */
    private Movable targetedSpawn(Actor origin, int i) {
        int offset = i * 6;
        short itemId = steps[offset];

        Projectile proto = (Projectile) PooledNode.pool[itemId];

        float speed = steps[offset + 2] / 64f;
        float yOffset = steps[offset + 3] * 0.017453292f / 64f;

        float x = origin.posX;
        float y = origin.posY;

        Actor target = findBestTarget(origin, 11, 0, 0, 0, searchRadius, maxRadius, 0, 0, 0, PI);
        float aimX;
        float aimY;
        if (target != null) {
            Vec2 scratch = AutoCastBehavior.scratchTarget;
            int maxFrames = 100;
            computeApproachPoint(scratch, target, x, y, speed, maxFrames);

            aimX = scratch.x;
            aimY = scratch.y;

        } else {
            aimX = SeededMath.randomIntRange(160, 1440);
            aimY = SeededMath.randomIntRange(160, 880);
        }

        float dx = aimX - x;
        float dy = aimY - y;

        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // A launch speed of zero or below yields no shot: returning null fails the step and ends
        // the run.
        float speed2 = Ballistics.launchSpeed(distance, yOffset);
        if (speed2 <= 0) {
            return null;
        }

        float sin = (float) Math.sin(yOffset);
        float cos = (float) Math.cos(yOffset);

        // Flight ticks are distance over horizontal speed, rounded: 300 units at an elevation with
        // cosine 0.5 and speed 10 takes 60 ticks.
        int ticks = (int) Math.floor((distance / (cos * speed2)) + .5f);

        ArcProjectile result = ArcProjectile.updateMotion();
        result.attach((PooledNode) proto);
        result.setPosition(x, y);
        result.setSpeedScale(speed2);
        result.setDefaultGravity();
        result.setVelocity((dx * cos) / distance, (dy * cos) / distance, sin);
        result.durationTicks = ticks;
        result.setCollision(0, 0);

        return result;
    }

    /**
     * Used by modes 0, 1, 2 and 5: fires from the owner's x offset along angle minus the step
     * angle, so mode 2 with negative facing and a 10 degree step fires at PI minus about 0.175
     * radians.
     */
    private Movable scatterProjectiles(Actor origin, int order, float angle) {
        int offset = order * 6;
        short itemId = steps[offset];

        Movable proto = (Movable) PooledNode.pool[itemId];

        float speed = steps[offset + 2] / 64f;
        float yOffset = steps[offset + 3] * 0.017453292f / 64f;

        short xOff = steps[offset + 5];

        float x = origin.posX + (xOff * origin.facing);
        float y = origin.posY;

        float vy = (float) Math.sin(angle - yOffset);
        float vx = (float) Math.cos(angle - yOffset);
        int flags = speed == 0f ? 3 : 2155;
        Movable result = (Movable) proto.instantiate();
        result.setPosition(x, y);
        result.setSpeedScale(speed);
        result.setHorizontalVelocity(vx, vy);
        result.setCollision(16, flags);
        return result;
    }

    private void playStartSound() {
        if (soundId == -1) {
            return;
        }
        GameScreen.setSlotFromX(owner.posX, soundId);
    }

    @Override
    public final void execute(ActionSequence sequence) {

        this.group = sequence;
        this.owner = sequence.context;

        // No delayed steps: onTick resets the counters, looks for a target and fires every step at
        // tick 0, then reports the outcome at once.
        if (!hasSteps) {
            onTick();
            resetTarget(active);
            return;
        }

        this.solid = true;
        GameScreen.current.addNode(this);
    }

    @Override
    public final void read(ByteReader reader) {

        int flags = reader.readBits(2);

        if ((flags & 1) != 0) {
            reader.readByte();
        }

        if (((flags >> 1) & 1) != 0) {
            reader.readBit();
        }

        readSteps(reader);
    }

    @Override
    public final void attach(PooledNode source) {
        AutoCastBehavior other = (AutoCastBehavior) source;

        this.layer = other.layer;
        this.enabled = other.enabled;
        this.chance = other.chance;

        this.mode = other.mode;
        this.soundId = other.soundId;

        this.searchRadius = other.searchRadius;
        this.maxRadius = other.maxRadius;

        // Copies configuration only; steps is shared by reference with the source, while playerId,
        // target, owner and counters are left unchanged.
        this.steps = other.steps;
        this.stepCount = other.stepCount;

        this.hasSteps = other.hasSteps;
    }

    @Override
    public final void onTick() {
        recomputeTarget();
        advanceSteps();
    }

    /**
     * Stream order: two flag bits, the mode byte, search and max radius shorts when flag bit 0 is
     * set, a sound short when flag bit 1 is set, the step count, then each step.
     */
    public final void readSteps(ByteReader reader) {

        int flags = reader.readBits(2) << 1;

        this.mode = (short) reader.readByte();

        this.searchRadius = 80;

        if (mode == 5 || mode == 7) {
            this.searchRadius = 160;
        }

        this.maxRadius = 0x7fff;

        int bits = flags >> 1;

        if ((bits & 1) != 0) {
            this.searchRadius = (short) reader.readShort();
            this.maxRadius = (short) reader.readShort();
        }

        if (((bits >> 1) & 1) != 0) {
            this.soundId = (short) reader.readShort();
        }

        this.stepCount = (short) reader.readShort();
        this.steps = new short[stepCount * 6];
        int offset = 0;

        int delayMask = 0;

        int index = 0;

        while (index < stepCount) {
            short itemId = (short) reader.readShort();
            short delay = (short) reader.readByte();

            int stepFlags = reader.readBits(4);

            float speed = 0f;
            float angle = 0f;
            float spread = 0f;
            short xOffset = 0;

            if ((stepFlags & 1) != 0) {
                speed = reader.readFloat();
            }

            bits = stepFlags >> 1;

            if ((bits & 1) != 0) {
                angle = reader.readFloat();
            }

            bits >>= 1;

            if ((bits & 1) != 0) {
                spread = reader.readFloat();
            }

            if (((bits >> 1) & 1) != 0) {
                xOffset = (short) reader.readShort();
            }

            delayMask |= delay;
            this.steps[offset + 0] = itemId;
            this.steps[offset + 1] = delay;
            // Stored as fixed point times 64, truncated: speed 2.5 becomes 160 and angle 12.3
            // becomes 787; the short cast keeps only the low 16 bits, so values beyond about
            // ±511.98 wrap.
            this.steps[offset + 2] = (short) (int) (speed * 64f);
            this.steps[offset + 3] = (short) (int) (angle * 64f);
            this.steps[offset + 4] = (short) (int) (spread * 64f);
            this.steps[offset + 5] = xOffset;

            offset += 6;
            index++;
        }

        this.hasSteps = delayMask != 0;
    }

    @Override
    public final void onFrame() {
        if (target != null && target.isDisabled()) {
            target = null;
        }
        // False means every step was issued or one failed; the behavior leaves the scene before
        // reporting, and active tells resetTarget which outcome to send.
        if (!advanceSteps()) {
            GameScreen.current.removeNode(this);
            resetTarget(active);
        }
    }

    @Override
    public final void reset() {

        target = null;
        idleAngle = 0;

        // Leaves the node list only if it was added to it.
        if (this.isSpawned()) {
            GameScreen.current.removeNode(this);
        }
    }

    @Override
    public final PooledNode instantiate() {
        return combine(this, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new AutoCastBehavior();
    }

    /**
     * Zeroes the tick and step counters and marks the run active. An existing target is kept;
     * otherwise only modes 5, 3 and 6 search, with settings chosen from the owner's category.
     */
    protected final void recomputeTarget() {
        this.tickCounter = 0;
        this.stepIndex = 0;
        this.active = true;

        if (target != null) {
            return;
        }

        Actor actor = null;
        float aimSpread = 0f;
        float aimAngle = 0f;

        int ownerType;
        int disdainedMask;
        int radius;
        int soughtType;
        int maxRange = 0x7fff;
        int dismissMask = 0;
        int preferredMask = 0;
        int minRange = 0;
        switch (mode) {
            case 5:
                ownerType = owner.getCategory();

                // An owner of category 1 seeks type 10 with no preferred mask; any other owner
                // seeks 9 and prefers 1, and category 2 owners also dismiss 4. No cone limit and
                // sample radius 0.
                soughtType = ownerType == 1 ? 10 : 9;
                dismissMask = ownerType == 2 ? 4 : 0;
                preferredMask = ownerType == 1 ? 0 : 1;
                disdainedMask = ownerType == 1 ? 2 : 1;
                actor = owner;

                maxRange = maxRadius;
                radius = 0;
                minRange = searchRadius;
                aimSpread = PI;
                break;
            case 3:
            case 6:
                // Searches a cone of about 2.138 radians either side of the aim from
                // wrapAngleRadians, which mirrors when the owner's facing is negative.
                aimAngle = wrapAngleRadians(-110, 135, owner.facing);
                ownerType = owner.getCategory();
                disdainedMask = ownerType == 1 ? 2 : 1;
                soughtType = 10;
                radius = 10;
                actor = this.owner;

                minRange = searchRadius;
                maxRange = maxRadius;
                preferredMask = 0;
                aimSpread = 2.1380284f;

                if (ownerType == 1) {
                    break;
                }

                // Owners whose collision category is neither 1 nor 2 get no target in modes 3 and 6.
                if (ownerType != 2) {
                    return;
                }

                soughtType = 9;
                dismissMask = 4;
                preferredMask = 1;
                break;
            default:
                return;
        }

        target = findBestTarget(actor, soughtType, dismissMask, preferredMask, disdainedMask, minRange, maxRange, radius, 0, aimAngle, aimSpread);
    }

    /**
     * The tick is the count before the increment, so the first call after recomputeTarget sees 0.
     * Steps are walked in array order from stepIndex and the walk stops at the first one not due,
     * so a later step with a smaller delay waits behind it. With delays 0, 0 and 5, tick 0 fires
     * two and returns true; tick 5 fires the last and returns false.
     */
    protected final boolean advanceSteps() {

        int tick = tickCounter;
        this.tickCounter++;

        short[] stepData = this.steps;
        int count = stepCount;
        Actor source = this.owner;

        int index = stepIndex;

        while (index < count) {
            short delay = stepData[index * 6 + 1];

            if (tick >= delay) {
                // stepIndex moves past the step before it is issued, so a failed step is not
                // retried.
                stepIndex++;

                if (!issueOrder(source, index)) {
                    this.active = false;
                    break;
                }
                if (index == 0) {
                    playStartSound();
                }
            } else {
                return true;
            }

            index++;
        }

        return false;
    }

}
