package effects;

/** Pool of reusable effect instances. */
public final class EffectPool {

   /** effect templates by id */
   public static Effect[] pool;
   public static int[] indices;
   /** head of the list of acquired effects */
   public static Effect acquiredList;

   public static Effect acquire(int index, int key) {
      Effect e = pool[index];
      Effect effect = (Effect) Effect.combine(e, e);
      // A zero key marks a first acquisition, so an instance is pushed onto acquiredList only once.
      if (effect.poolKey == 0) {
         effect.nextAcquired = acquiredList;
         acquiredList = effect;
      }
      effect.poolKey = key;
      return effect;
   }

}
