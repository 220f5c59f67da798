/*
 * A context key carrying a cast function whose key field unwraps a nested TypedKey to its
 * innermost base key.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

class TypedKey<B : CoroutineContext.Element, E : B>(
   baseKey: CoroutineContext.Key<B>,
   @JvmField
   val cast: Function1<CoroutineContext.Element, E?>
) : CoroutineContext.Key<E> {

   @JvmField
   val key: CoroutineContext.Key<*> = if (baseKey is TypedKey<*, *>) baseKey.key else baseKey
}
