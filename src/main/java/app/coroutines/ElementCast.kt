/*
 * Returns a context element as a CoroutineDispatcher when it is one, and null otherwise; INSTANCE
 * is a shared one-argument instance.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineDispatcher

class ElementCast(arity: Int) : Lambda<CoroutineDispatcher?>(arity), Function1<CoroutineContext.Element, CoroutineDispatcher?> {
   override fun invoke(element: CoroutineContext.Element): CoroutineDispatcher? {
      return if (element is CoroutineDispatcher) element else null
   }

   companion object {
      @JvmField
      val INSTANCE = ElementCast(1)
   }
}
