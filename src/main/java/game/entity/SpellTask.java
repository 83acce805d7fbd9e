/*
 * Per-unit scheduler that casts one spell from the pool under conditions. init copies timing from
 * a StatRange and classifies the spell into a mode. onAttach seeds the first check time with
 * jitter. onFrame waits for startTick and a ready owner. Then, every interval, it runs the mode's
 * condition. Separately, every cooldown, it rolls a chance. fire pushes back this task's startTick
 * and, when chain is set, the parent's too, so linked tasks do not fire back to back.
 */
package game.entity;

import mojo.PooledNode;
import mojo.util.ObjectList;
import mojo.util.SeededMath;

public final class SpellTask extends Entity {
    private Unit owner;
    private Unit target;
    private int mode;
    private int spellIndex;
    private SpellTask parent;
    private int delay;
    private int interval;
    private int range;
    private int cooldownTicks;
    private int chain;
    private int radius;
    private int nextTick;
    private int startTick;
    private int endTick;


    /**
     * An explicit code wins. Otherwise the first action's layer picks the mode: 1 checks low
     * health, 2 looks for a nearby threat, 3 needs the target in view. Null or unknown gives 0,
     * which never fires on the interval.
     */
    private static int classifySpell(ActionSequence sequence) {
        if (sequence == null) return 0;
        if (sequence.code != 0) return sequence.code;

        byte effect = sequence.actions[0].layer;
        switch (effect) {
            case 56:
                return 1;
            case 53:
            case 54:
            case 55:
            case 58:
                return 2;
            case 59:
            case 65:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Checks whether a projectile, or an actor with more health than the owner,
     * within 160 px is heading toward the owner.
     */
    private boolean hasTarget(int mask) {
        // The scratch list is shared, so it is cleared before the 320×320 box query. The facing
        // checks then narrow it to a 160 px circle (25600 = 160²).
        ObjectList nearby = Actor.pairScratch;
        nearby.clear();
        int centerX = (int) owner.posX;
        int centerY = (int) owner.posY;
        GameScreen.current.queryRect(nearby, mask,
                centerX - 160, centerY - 160,
                centerX + 160, centerY + 160);
        int ownerHealth = owner.getHealth();
        for (int i = 0, size = nearby.size; i < size; ++i) {
            Entity entity = (Entity) nearby.items[i];
            if (entity == owner) continue;
            boolean hit;
            // Category 16 is handled as a projectile. Every other hit is cast to Actor.
            if (entity.getCategory() == 16) {
                hit = isFacingUnit((Projectile) entity);
            } else {
                Actor actor = (Actor) entity;
                if (actor.isDisabled()) continue;
                // An actor counts only if it is not disabled and has more health than the owner.
                hit = ownerHealth < actor.getHealth() && isFacingSprite(actor);
            }
            if (hit) return true;
        }
        return false;
    }

    private boolean isFacingUnit(Projectile projectile) {
        if (projectile.target == owner) return false;
        float dx = projectile.posX - owner.posX;
        float dy = projectile.posY - owner.posY;
        float d2 = dx * dx + dy * dy;
        if (d2 > 25600) return false;
        float dist = (float) Math.sqrt(d2);
        // Closer than 1 px counts as no threat, which keeps the division below away from
        // near-zero.
        if (dist < 1) return false;
        // A negative dot product between the unit vector from owner to projectile and the
        // projectile's velocity means it is closing in: at (100,0) moving (-5,0) it gives -5.
        return ((dx / dist * projectile.velX + dy / dist * projectile.stepY < 0));
    }

    private boolean isFacingSprite(Actor actor) {
        float dx = actor.posX - owner.posX;
        float dy = actor.posY - owner.posY;
        float d2 = dx * dx + dy * dy;
        if (d2 > 25600) return false;
        float dist = (float) Math.sqrt(d2);
        if (dist < 1) return false;
        return (dx / dist * actor.dirX + dy / dist * actor.dirY < 0);
    }


    private static final SpellTask template = new SpellTask();

    public static SpellTask obtain() {
        return (SpellTask) template.acquire();
    }

    private void fire() {
        startTick = GameScreen.currentTime + delay;
        // A range of 0 turns off the chance path by pushing endTick to Integer.MAX_VALUE.
        endTick = (range > 0) ? (startTick + cooldownTicks) : Integer.MAX_VALUE;
        int chainDelay = chain;
        if (chainDelay > 0) {
            SpellTask linked = parent;
            // parent must be set whenever chain is above 0. Its start is pushed to at least now
            // plus chain.
            linked.startTick = Math.max(GameScreen.currentTime + chainDelay, linked.startTick);
        }
        int index = spellIndex;
        ActionSequence sequence = (ActionSequence) PooledNode.pool[index];
        owner.castSpell(sequence, 0);
    }

    public final void init(Unit unit, StatRange stat, SpellTask parent) {
        owner = unit;
        // The target is fixed at init as the current screen unit.
        target = GameScreen.unit;
        this.parent = parent;
        spellIndex = stat.spellIndex;
        short index = stat.spellIndex;
        mode = classifySpell((ActionSequence) PooledNode.pool[index]);
        delay = stat.delay;
        interval = stat.interval;
        range = stat.chance;
        cooldownTicks = stat.cooldown;
        radius = stat.initialDelay;
        chain = stat.chainDelay;
        nextTick = Integer.MAX_VALUE;
        endTick = Integer.MAX_VALUE;
        startTick = -1;
        // When the screen is suspended, onAttach is run here so the timers are seeded straight
        // away.
        if (GameScreen.suspended) {
            onAttach();
        }
    }

    @Override
    public final void onFrame() {
        int now = GameScreen.currentTime;
        if (now < startTick) return;
        if (!owner.isActive()) return;
        if (!owner.isReady()) return;
        if (now >= nextTick) {
            // The next check is booked before the condition runs, so a failed check waits a full
            // interval.
            nextTick = now + interval;
            switch (mode) {
                case 0:
                    break;
                case 1:
                    // Fires only when the owner's health is below the last damage amount it took.
                    if (owner.getHealth() < owner.getLastDamage()) fire();
                    break;
                case 2:
                    if (hasTarget(6169)) fire();
                    break;
                case 3:
                    // Needs a live target on the side the owner faces (sign of dx × facing) with
                    // no ray hit between them. Otherwise it falls back to threat category 8.
                    if (!target.isDisabled() &&
                            (target.posX - owner.posX) * owner.facing > 0 &&
                            !Stage.rayHits(owner.posX, owner.posY, target.posX, target.posY))
                        fire();
                    else if (hasTarget(8)) fire();
                    break;
            }
        }
        // Independent of mode: every cooldown, a chance roll with range as the odds may fire.
        if (now >= endTick) {
            endTick = now + cooldownTicks;
            if (SeededMath.chance(range)) fire();
        }
    }

    @Override
    public final void onAttach() {
        int now = GameScreen.currentTime;
        int base = radius;
        // First check is radius ticks away plus jitter from nextModulo(radius / 2): radius 60 adds
        // up to what nextModulo(30) returns.
        nextTick = now + base + SeededMath.nextModulo(base / 2);
        if (range > 0) endTick = nextTick + cooldownTicks;
        int code = mode;
        // Mode 0 turns off interval checks, but the endTick set above keeps the chance path
        // working.
        if (code == 0) nextTick = Integer.MAX_VALUE;
    }

    public SpellTask() {
    }

    @Override
    public final PooledNode newInstance() {
        return new SpellTask();
    }
}
