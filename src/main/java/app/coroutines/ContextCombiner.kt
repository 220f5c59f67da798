/*
 * A two-argument fold step whose mode is fixed at construction: mode 1 returns the Boolean
 * accumulator unchanged, and mode 0 or any other value adds the element to the accumulated
 * CoroutineContext. PLUS and KEEP_RESULT are shared instances.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

class ContextCombiner(arity: Int, @JvmField val mode: Int) : Lambda<Any?>(arity), Function2<Any?, Any?, Any?> {
   override fun invoke(acc: Any?, element: Any?): Any? {
      when (mode) {
         0 -> return (acc as CoroutineContext).plus(element as CoroutineContext.Element)
         1 -> {
            // The element does not change the accumulated flag.
            return acc as Boolean
         }
         else -> return (acc as CoroutineContext).plus(element as CoroutineContext.Element)
      }
   }

   companion object {
      @JvmField
      val PLUS = ContextCombiner(2, 0)

      @JvmField
      val KEEP_RESULT = ContextCombiner(2, 1)
   }
}
