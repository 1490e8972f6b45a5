/*
 * Checks SelfDisposable's lifetime by moving Robolectric's main looper clock forward so that
 * delayed disposal runs. An object is made on first use and kept while calls keep arriving. It is
 * freed 1000 ms after the last call, freed only once on manual dispose, and a 0 from ctor is not
 * kept.
 */
package io.gallero.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelfDisposableTest {
    private class Native(vararg pointers: Long) : SelfDisposable(1000L) {
        private val next = pointers.toMutableList()
        val created = mutableListOf<Long>()
        val freed = mutableListOf<Long>()

        /**
         * Hands out the given pointers in order and records each one, while dtor records each
         * pointer it frees.
         */
        override fun ctor() = next.removeAt(0).also { created += it }

        override fun dtor(nativeImplPtr: Long) {
            freed += nativeImplPtr
        }
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun keepsObjectAliveUntilTimeoutAfterLastCall() {
        val native = Native(7L, 8L)
        assertEquals(listOf<Long>(), native.created)
        assertEquals(7L, native.runDisposing { it })
        advance(600)
        assertEquals(7L, native.runDisposing { it })
        advance(600)
        assertEquals(listOf(7L), native.created)
        assertEquals(listOf<Long>(), native.freed)
        // The second call came at 600 ms and the clock now reads 1200, so 401 more makes 1001 ms
        // idle, past the 1000 ms timeout.
        advance(401)
        assertEquals(listOf(7L), native.freed)
        assertEquals(8L, native.runDisposing { it })
    }

    @Test
    fun manualDisposeFreesOnce() {
        val native = Native(7L)
        native.runDisposing { it }
        native.dispose()
        native.dispose()
        advance(2000)
        assertEquals(listOf(7L), native.freed)
    }

    @Test
    fun failedCtorIsTriedAgain() {
        val native = Native(0L, 9L)
        assertEquals(0L, native.runDisposing { it })
        assertEquals(9L, native.runDisposing { it })
    }
}
