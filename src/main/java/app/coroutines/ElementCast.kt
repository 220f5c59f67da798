package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

class ElementCast(arity: Int) : Lambda<CoroutineElement?>(arity), Function1<CoroutineContext.Element, CoroutineElement?> {
   override fun invoke(element: CoroutineContext.Element): CoroutineElement? {
      val result: CoroutineElement?;
      // An element of any other type yields null rather than a cast failure.
      if (element is CoroutineElement) {
         result = element;
      } else {
         result = null;
      }

      return result;
   }

   companion object {
      @JvmField
      val INSTANCE = ElementCast(1)
   }
}
