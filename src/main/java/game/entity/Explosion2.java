/*
 * Area effect actor that, once placed by onHitAt, waits 20 ticks and then, on its first contact
 * with an actor outside the source's category or on a pulse, plays its shadow frame and applies
 * each stored modifier before removing itself from the screen. read fills type, shadow and parts
 * from the def stream, and instantiate and attach copy them onto a pooled instance. onHitAt
 * records the source, position and start time. drawParts is the shared step for collision and
 * pulse, and drawAt runs the same loop for any centre and actor without removing anything.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;

/**
 * Area effect that applies its modifier data to the actor it touches,
 * then removes itself.
 */
public final class Explosion2 extends Actor {
    private short type;
    private ActionFrame shadow;
    private ModifierData[] parts;
    private Actor target;
    /**
     * Holds the source's category bits, which onCollide tests as a mask against the other entity's
     * collision bits.
     */
    private int targetId;
    /**
     * Earliest time a contact may trigger, set 20 ticks after onHitAt.
     */
    private int nextTick;

    private static final Explosion2 prototype = new Explosion2();

    @Override
    public final void onCollide(Entity other) {
        // Actors sharing a bit with targetId (the source's getCategory()) are not affected.
        if (other.hasCollisionBits(targetId)) return;
        // Contacts during the first 20 ticks are ignored. For example, when placed at time 100, a
        // contact at 119 does nothing and one at 120 fires.
        if (GameScreen.currentTime < nextTick) return;
        drawParts((Actor) other);
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(actions);
    }

    @Override
    public final void attach(PooledNode src) {
        Explosion2 e = (Explosion2) src;
        type = e.type;
        // The parts array is assigned by reference, so every instance made from one def shares the
        // same modifier objects.
        parts = e.parts;
        shadow = e.shadow;
        super.copyFrom(e);
    }

    @Override
    public final PooledNode instantiate() {
        return combine(prototype, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new Explosion2();
    }

    @Override
    public final void onHitAt(Actor source, float velocityX, float velocityY,
            int eventType, int subType) {
        // The two float arguments are used as the spawn position.
        target = source;
        targetId = source.getCategory();
        posX = velocityX;
        posY = velocityY;
        nextTick = GameScreen.currentTime + 20;
        actions.id = (int) posY;
        actions.frame = 0;
        actions.setPosition(posX, posY);
        flipped = true;
        setCollision(256, 4107);
        actions.setSheet(type, 0);
        setFacing(1);
        syncHistory();
    }

    @Override
    public final void onPulse(Actor source, int amount, float force) {
        drawParts(source);
    }

    @Override
    public final void read(ByteReader in) {
        readBounds(in);
        type = (short) in.readShort();
        ActionFrame s = new ActionFrame();
        s.read(in);
        shadow = s;
        parts = new ModifierData[in.readShort()];
        for (int i = 0; i < parts.length; i++) {
            ModifierData p = new ModifierData();
            p.read(in);
            parts[i] = p;
        }
    }

    public final void drawAt(Actor srcActor, Actor targetActor, float cx,
            float cy) {
        // The shadow's last integer argument is cy plus 10, the same offset drawParts uses with
        // posY.
        ActionFrame.play(shadow, 0, cx, cy, (int) (cy + 10), 1.0f, 1.0f);
        for (int i = 0; i < parts.length; i++) {
            ModifierData mod = parts[i];
            // Modifiers with zero strength are applied straight to the actor, with its offset from
            // the centre. Any other modifier spawns a ZapEffect at the centre instead.
            if (mod.strength == 0) {
                targetActor.applyProfile(srcActor, targetActor.posX - cx,
                        targetActor.posY - cy, mod);
            } else {
                ZapEffect.spawn(cx, cy, srcActor, mod);
            }
        }
    }

    @Override
    public final void onFrame() {
        actions.advance();
        // Once the source is stuck, the reference is dropped, so a later drawParts passes null as
        // the source.
        if (target != null && target.isStuck()) target = null;
    }

    private void drawParts(Actor contact) {
        int shadowY = (int) (posY + 10.0f);
        ActionFrame.play(shadow, 0, posX, posY, shadowY, 1.0f, 1.0f);
        for (int i = 0; i < parts.length; i++) {
            ModifierData mod = parts[i];
            if (mod.strength == 0) {
                contact.applyProfile(target, contact.posX - posX, contact.posY - posY, mod);
            } else {
                ZapEffect.spawn(posX, posY, target, mod);
            }
        }
        // Removing the node right after one application makes each explosion single-use.
        GameScreen.current.removeNode(this);
    }
}
