package io.gallero.core

import android.os.Handler
import android.os.Looper

/**
 * <p>Represents an instance of internal native object implementation, which is disposed automatically
 * after [disposeTimeoutMs].</p>
 * <p>Thus, it is able to "keep" the implementation alive for that time.</p>
 *
 * @param disposeTimeoutMs The timeout in milliseconds, which controls how long the heavy
 * native implementation should "live"
 * (to avoid releasing/reinitializing unnecessary heavy native objects)
 */
abstract class SelfDisposable(
    private val disposeTimeoutMs: Long = DEFAULT_DISPOSE_TIMEOUT_MS
) {
    /**
     * Main thread [Handler], which is used to ensure that
     * native implementation is disposed after the [disposeTimeoutMs].
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Lazy so that post and remove always use the same Runnable instance; removeCallbacks matches
     * by identity. The lambda holds this instance while a dispose is pending.
     */
    private val disposeRunnable = lazy {
        Runnable {
            dispose()
        }
    }

    /**
     * 0 means no live native object. dispose resets it to 0, so dtor never runs twice for one
     * pointer.
     */
    private var nativeImplPtr = 0L

    fun finalize() {
        dispose()
    }

    /**
     * The constructor of the corresponding native implementation object represented by [nativeImplPtr]. The function
     * must initialize all required dependencies and return a non-zero implementation pointer that is then passed as
     * a parameter to all API functions on success. If no valid implementation was created or any dependencies are
     * missing, then 0 must be returned.
     *
     * @return Native implementation pointer (non-zero on success).
     */
    abstract fun ctor(): Long

    /**
     * Releases native implementation resources with the specified pointer.
     *
     * @param nativeImplPtr Corresponding pointer of the native implementation
     */
    abstract fun dtor(nativeImplPtr: Long)

    /**
     * This method can be used to send settings etc. to the native implementation
     * after the native object has been created.
     *
     * @param nativeImplPtr Corresponding pointer of the native implementation
     */
    open fun configureNative(nativeImplPtr: Long) {}

    /**
     * Runs given [recognizeFunc] with the native implementation under automatically disposable conditions, represented
     * by [disposeTimeoutMs]
     */
    @Synchronized
    fun <T> runDisposing(recognizeFunc: (Long) -> T): T {
        // Cancel the pending dispose so the native object stays alive for a full timeout after the
        // last call. Each call restarts the timer.
        handler.removeCallbacks(disposeRunnable.value)
        // A 0 returned by ctor is passed on as is, and ctor is tried again on the next call.
        if (nativeImplPtr == 0L) {
            nativeImplPtr = ctor()
            configureNative(nativeImplPtr)
        }

        val result = recognizeFunc(nativeImplPtr)

        handler.postDelayed(disposeRunnable.value, disposeTimeoutMs)
        return result
    }

    /**
     * Disposes native resources manually.
     * Frees internal native object instance for corresponding implementation.
     */
    @Synchronized
    fun dispose() {
        // This guard makes repeated calls harmless, such as the timer firing after a manual
        // dispose.
        if (nativeImplPtr != 0L) {
            dtor(nativeImplPtr)
            nativeImplPtr = 0L
        }
    }

    companion object {
        /**
         * Default timeout: 5 seconds.
         */
        const val DEFAULT_DISPOSE_TIMEOUT_MS: Long = 5000L
    }
}
