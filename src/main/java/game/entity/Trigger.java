/*
 * Runs a level trap that, once set off, plays its active animation and path effect a configured
 * number of times and, 5 ticks into each play, applies its effect profile to each actor the grid
 * reports inside its bounds. onEvent arms it from level data, and onHitAt creates it directly at a
 * point. handleEvent and onHitAt start it through playStart. onFrame applies the effect, repeats
 * the play until repeatsLeft runs out and then returns to the stopped sheet. The instigator is
 * kept as target so that hits are credited to it.
 */
package game.entity;

import app.ui.ItemDef2;
import app.ui.ItemExt;
import app.ui.Sprite;
import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.ObjectList;

public final class Trigger extends Actor {
    protected ModifierData2 effect;
    protected ActionFrame path;
    protected short soundId;
    protected short stopSoundId;
    private int phase;
    private String animName;
    private int state;
    private int nextTick;
    private int repeatsLeft;
    private Object target;

    private void playStart() {
        // A second trigger during a run is ignored, so repeats are neither restarted nor stacked.
        if (this.state == 1) {
            return;
        }
        this.state = 1;
        this.actions.setSheet(this.soundId, 1);
        GameScreen.setSlotFromX(this.posX, this.path.hitSound);
        ActionFrame.play(this.path, 1, this.posX, this.posY, (int) this.posY + 10, 1.0f, 1.0f);
        // phase holds the configured play count; a count of 0 or 1 still gives exactly one play,
        // because the counter is decremented before it is checked.
        this.repeatsLeft = this.phase;
        // Effects are applied only on the frame where GameScreen.currentTime equals nextTick, 5 ticks after
        // each play starts.
        this.nextTick = GameScreen.currentTime + 5;
        // Collision is on only while the trap runs; reset and the end of the run switch it off.
        setCollision(512, 0);
        dispatchEvent(1, Boolean.TRUE);
    }

    private void reset() {
        this.state = 0;
        setCollision(0, 0);
        this.actions.id = (int) this.posY;
        this.actions.layer = 0;
        this.actions.setSheet(this.stopSoundId, 0);
        setFacing((this.actions.scaleX > 0.0f ? 1 : -1));
        syncHistory();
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
        // Hits credited to GameScreen.unit also raise the shared Unit.bonusCount.
        if (this.target == GameScreen.unit) {
            ++Unit.bonusCount;
        }
    }

    @Override
    public final void onHitAt(Actor source, float x, float y, int kind, int amount) {
        // Created on a hit, the trap plays once at unit scale at the given point, with the hitting
        // actor as target.
        this.phase = 1;
        this.animName = null;
        this.posX = x;
        this.posY = y;
        scaleBounds(1.0f, 1.0f);
        this.actions.setScale(1.0f, 1.0f);
        reset();
        this.target = source;
        playStart();
    }

    @Override
    public final void onEvent(ItemDef2 def) {
        ItemExt ext = (ItemExt) def;
        Sprite sprite = def.owner;
        this.phase = ext.count;
        this.animName = ext.name;
        this.target = null;
        this.posX = sprite.x;
        this.posY = sprite.y;
        float scaleX = sprite.scaleX;
        float scaleY = sprite.scaleY;
        scaleBounds(scaleX, scaleY);
        this.actions.setScale(scaleX, scaleY);
        reset();
    }

    @Override
    public final void read(ByteReader reader) {
        readBounds(reader);
        this.effect = new ModifierData2();
        this.effect.read(reader);
        this.soundId = (short) reader.readShort();
        this.stopSoundId = (short) reader.readShort();
        this.path = new ActionFrame();
        this.path.read(reader);
    }

    @Override
    public final void attach(PooledNode node) {
        Trigger source = (Trigger) node;
        this.effect = source.effect;
        this.path = source.path;
        this.soundId = source.soundId;
        this.stopSoundId = source.stopSoundId;
        super.copyFrom(source);
    }

    @Override
    public final void onFrame() {
        this.actions.advance();
        if (this.state == 1) {
            if (GameScreen.currentTime == this.nextTick) {
                ObjectList hits = Actor.pairScratch;
                hits.clear();
                // Mask 10 selects which actors are affected, and each one receives its offset from
                // the trap's position.
                GameScreen.current.queryRect(hits, 10, this.left, this.top, this.right, this.bottom);
                int size = hits.size;
                for (int i = 0; i < size; ++i) {
                    Actor actor = (Actor) hits.items[i];
                    actor.applyProfile(this, actor.posX - this.posX, actor.posY - this.posY, this.effect);
                }
            }
            // When the active animation ends, a run with plays left restarts it and schedules the
            // next effect 5 ticks later; with phase 3 the effect lands three times.
            if (!this.actions.isRunning()) {
                --this.repeatsLeft;
                if (this.repeatsLeft > 0) {
                    this.nextTick = GameScreen.currentTime + 5;
                    this.actions.setSheet(this.soundId, 1);
                    GameScreen.setSlotFromX(this.posX, this.path.hitSound);
                    return;
                }
                this.state = 0;
                setCollision(0, 0);
                this.actions.setSheet(this.stopSoundId, 0);
            }
        }
    }

    @Override
    public final void onBoundsChanged() {
        GameScreen.addSprite(this.actions);
    }

    @Override
    public final void handleEvent(int type, Object sender, Object instigator) {
        if (collide(sender, instigator)) {
            this.target = instigator;
            playStart();
        }
    }

    @Override
    public final PooledNode instantiate() {
        return combine(this, this);
    }

    @Override
    public final PooledNode newInstance() {
        return new Trigger();
    }
}
