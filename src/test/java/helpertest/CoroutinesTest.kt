/*
 * Small JUnit tests for coroutine helpers: CompletedWithCancellation equality, folding with
 * ContextCombiner, the ElementCast function and TypedKey unwrapping.
 */
package helpertest

import app.coroutines.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers.IO
import org.junit.Test
import kotlin.coroutines.*

private val f: (Throwable) -> Unit = {}

class CompletedWithCancellationTest {
  /**
   * Equality needs the same handler instance: two wrappers of f with null are equal with equal
   * hashes, but a different value or a new lambda breaks equality.
   */
  @Test fun equality() = listOf(null, null, 1).map { CompletedWithCancellation(f, it) }.let { (a, b, c) ->
    listOf(a == b, a.hashCode() == b.hashCode(), a == c, a == CompletedWithCancellation({}, null)) eq listOf(true, true, false, false) }
}

class ContextCombinerTest {
  @Test fun fold() = (CoroutineName("n") + IO).let { listOf(it.fold<Any?>(EmptyCoroutineContext, ContextCombiner.PLUS), it.fold<Any?>(true, ContextCombiner.KEEP_RESULT)) eq listOf(it, true) }
}

class ElementCastTest {
  @Test fun cast() = listOf(IO, CoroutineName("n")).map { ElementCast.INSTANCE(it) } eq listOf(IO, null)
}

class TypedKeyTest {
  @Test fun unwrap() = TypedKey(TypedKey(ContinuationInterceptor, ElementCast.INSTANCE), ElementCast.INSTANCE).key eq ContinuationInterceptor
}
