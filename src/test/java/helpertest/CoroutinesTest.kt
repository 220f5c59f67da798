package helpertest

import app.coroutines.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Test
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

private val io = Dispatchers.IO
private val ctx = CoroutineName("n") + io

class CompletedWithCancellationTest {
    @Test fun equality() {
        val f: (Throwable) -> Unit = {}
        val a = CompletedWithCancellation(f, null)
        val b = CompletedWithCancellation(f, null)
        assertEquals(listOf(true, true, false, false), listOf(a == b, a.hashCode() == b.hashCode(), a == CompletedWithCancellation(f, 1), a == CompletedWithCancellation({}, null)))
    }
}

class ContextCombinerTest {
    @Test fun fold() = assertEquals(listOf(ctx, true), listOf(ctx.fold<Any?>(EmptyCoroutineContext, ContextCombiner.PLUS), ctx.fold<Any?>(true, ContextCombiner.KEEP_RESULT)))
}

class ElementCastTest {
    @Test fun cast() = assertEquals(listOf(io, null), listOf(io, CoroutineName("n")).map { ElementCast.INSTANCE(it) })
}

class TypedKeyTest {
    @Test fun unwrap() = assertSame(ContinuationInterceptor, TypedKey(TypedKey(ContinuationInterceptor, ElementCast.INSTANCE), ElementCast.INSTANCE).key)
}
