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
      Effect uv = (Effect) Effect.combine(e, e);
      // A zero key marks a first acquisition, so an instance is pushed onto acquiredList only once.
      if ((uv).poolKey == 0) {
         (uv).nextAcquired = acquiredList;
         acquiredList = uv;
      }
      (uv).poolKey = key;
      return uv;
   }

}
