/*
 * Spell is a pooled, delayed area effect. onHitAt schedules it at a target point. onFrame waits
 * for the start tick, then shows two sprites and a particle effect. At the end tick it releases a
 * projectile, a zap effect and a one-shot animation. read fills a template from level data, and
 * attach copies that template's fields into pooled instances made through instantiate. The
 * instance removes itself once its actions sprite stops running.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PooledNode;
import mojo.util.SeededMath;

public final class Spell extends Actor {
   private static Spell prototype = new Spell();
   private short delay;
   private short spellId;
   private short sfxId;
   private short effectId;
   private short soundId;
   private ModifierData shape;
   private ActionFrame anim;
   private Actor owner;
   private int startTick;
   private int endTick;
   private float targetX;
   private float targetY;
   private TimedEffect particle;

   @Override
   public final void onHitAt(Actor owner, float x, float y, int startDelay, int unused) {
      this.owner = owner;
      this.targetX = x;
      this.targetY = y;
      // Timing is absolute: with currentTime 100, startDelay 5 and delay 30, the spell starts at
      // tick 105 and fires at tick 135; both sprites stay hidden until the start tick.
      this.startTick = GameScreen.currentTime + startDelay;
      this.endTick = this.startTick + this.delay;
      this.actions.visible = false;
      this.reactions.visible = false;
   }

   @Override
   public final void read(ByteReader reader) {
      this.delay = (short)reader.readShort();
      this.spellId = (short)reader.readShort();
      this.sfxId = (short)reader.readShort();
      this.effectId = (short)reader.readShort();
      this.soundId = (short)reader.readShort();
      this.shape = new ModifierData();
      this.shape.read(reader);
      this.anim = new ActionFrame();
      this.anim.read(reader);
      // The animation is reset and given delay 1 once here, on the template; attach later hands
      // this same object to every copy.
      this.anim.reset();
      this.anim.setDelay(1);
   }

   @Override
   public final void attach(PooledNode node) {
      Spell source = (Spell)node;
      this.delay = source.delay;
      this.spellId = source.spellId;
      this.sfxId = source.sfxId;
      this.effectId = source.effectId;
      this.soundId = source.soundId;
      // shape and anim are shared references, not copies, so all instances made from one template
      // use the same ModifierData and ActionFrame.
      this.shape = source.shape;
      this.anim = source.anim;
      super.copyFrom(source);
   }

   @Override
   public final void onFrame() {
      Actor current = this.owner;
      // A stuck owner is dropped, so the projectile and zap fired later receive a null owner.
      if(current != null && current.isStuck()) {
         this.owner = null;
      }

      int now = GameScreen.currentTime;
      int start = this.startTick;
      if(now < start) {
         return;
      }

      // Setting startTick to -1 marks the start as done, so this setup block runs on one frame
      // only and later frames fall through to advancing the sprites.
      if(start != -1) {
         this.startTick = -1;
         this.actions.visible = true;
         this.actions.layer = 2;
         this.actions.id = 1000;
         this.actions.setSheet(this.sfxId, 1);
         this.actions.setPosition(this.targetX, this.targetY);
         this.reactions.visible = true;
         this.reactions.layer = 0;
         this.reactions.id = (int)this.targetY;
         this.reactions.setSheet(this.soundId, 1);
         this.reactions.setPosition(this.targetX, this.targetY);
         this.particle = TimedEffect.create(this.effectId, this.targetX, this.targetY, 1.0F, 1.0F, 3, 1000, 0, false);
         GameScreen.current.addNode(this.particle);
         return;
      }

      this.actions.advance();
      this.reactions.advance();
      // The burst fires only on the frame whose time equals endTick; the projectile comes from the
      // pool slot named by spellId and gets a value from randomIntRange(10, 170) as its fourth
      // argument.
      if(now == this.endTick) {
         short projectileId = this.spellId;
         Projectile2 projectile = (Projectile2)pool[projectileId].instantiate();
         int angle = SeededMath.randomIntRange(10, 170);
         projectile.onHitAt(this.owner, this.targetX, this.targetY, angle, 0);
         GameScreen.current.addNode(projectile);
         ZapEffect.spawn(this.targetX, this.targetY, this.owner, this.shape);
         ActionFrame frame = this.anim;
         float x = this.targetX;
         float y = this.targetY;
         ActionFrame.play(frame, 0, x, y, (int)y, 1.0F, 1.0F);
      }

      // Removal depends on the actions sprite alone; reactions and the particle effect are not
      // checked.
      if(!this.actions.isRunning()) {
         GameScreen.current.removeNode(this);
      }
   }

   @Override
   public final void onBoundsChanged() {
      // Sprites are submitted only after the start tick has made them visible.
      if(this.actions.visible) {
         GameScreen.addSprite(this.actions);
         GameScreen.addSprite(this.reactions);
      }
   }

   @Override
   public final void onPause() {
      TimedEffect effect = this.particle;
      if(effect != null) {
         effect.setFading(false);
      }
   }

   @Override
   public final PooledNode instantiate() {
      return combine((PooledNode)prototype, (PooledNode)this);
   }

   @Override
   public final PooledNode newInstance() {
      return new Spell();
   }
}
