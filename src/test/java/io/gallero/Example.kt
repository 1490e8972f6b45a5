/*
 * Runs the SDK the way an app would and prints what happens. If the example.file property names a
 * regular file, that file is encrypted into target/example.enc with a fresh random key and its
 * name as associated data. The result is then decrypted and compared with the original. Next, an
 * AspectRatio is written to a Parcel and read back. Last, a SelfDisposable is used twice and then
 * left idle past its 1000 ms timeout on the main looper.
 */
package io.gallero

import android.os.Looper
import android.os.Parcel
import io.gallero.core.SelfDisposable
import io.gallero.cryptio.AesGcmDecryptingInputStream
import io.gallero.cryptio.AesGcmEncryptingOutputStream
import io.gallero.sdk.AspectRatio
import io.gallero.sdk.util.log.Logger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.SecureRandom
import java.time.Duration

/**
 * The SDK used as an app uses it, on Robolectric's stand-in device. It tests nothing; run it with
 * `mvn -q test -Dtest=Example -Dexample.file=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Prints every entry to standard output as level/tag: message, and logException and logMethod
     * reach it through e and d under TAG.
     */
    private val logger = object : Logger {
        private fun log(level: Logger.Level, tag: String?, message: String?) = println("$level/$tag: $message")
        override fun d(tag: String?, message: String?) = log(Logger.Level.Debug, tag, message)
        override fun w(tag: String?, message: String?) = log(Logger.Level.Warning, tag, message)
        override fun e(tag: String?, message: String?) = log(Logger.Level.Error, tag, message)
        override fun i(tag: String?, message: String?) = log(Logger.Level.Information, tag, message)
        override fun logException(e: Throwable?) = e(TAG, e?.toString())
        // Frame 0 of a new Throwable is logMethod itself, so frame 1 is its caller, here run.
        override fun logMethod() = d(TAG, Throwable().stackTrace[1].methodName)
    }

    @Test
    fun run() {
        logger.logMethod()
        val file = System.getProperty("example.file")?.let(::File)
        if (file?.isFile != true) {
            logger.w(TAG, "No file to encrypt: give one with -Dexample.file=FILE (got $file)")
        } else {
            // Both streams must get the same key and associated data, or decryption fails.
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val aad = file.name.toByteArray()
            val encrypted = File("target/example.enc")
            // use closes the encrypting stream before the file is read back, so the decrypting
            // stream sees the whole output.
            AesGcmEncryptingOutputStream(encrypted.outputStream(), key, aad).use { out -> file.inputStream().use { it.copyTo(out) } }
            val decrypted = AesGcmDecryptingInputStream(encrypted.inputStream(), key, aad).use { it.readBytes() }
            logger.i(TAG, "$file: ${file.length()} bytes, $encrypted: ${encrypted.length()} bytes, " +
                "decrypted equals the file: ${decrypted.contentEquals(file.readBytes())}")
        }

        val parcel = Parcel.obtain()
        parcel.writeParcelable(AspectRatio(16.0, 9.0), 0)
        // Writing leaves the position at the end, so rewinding lets readParcelable start at the
        // object just written.
        parcel.setDataPosition(0)
        val ratio = parcel.readParcelable(AspectRatio::class.java.classLoader, AspectRatio::class.java)!!
        parcel.recycle()
        logger.i(TAG, "AspectRatio read back from a Parcel: ${ratio.width}:${ratio.height}")

        val native = object : SelfDisposable(1000L) {
            override fun ctor() = 42L.also { logger.d(TAG, "ctor created $it") }
            override fun dtor(nativeImplPtr: Long) = logger.d(TAG, "dtor freed $nativeImplPtr")
        }
        native.runDisposing { logger.d(TAG, "first call on $it") }
        // Both calls share the one pointer from ctor, and each restarts the 1000 ms countdown, so
        // idling 1001 ms after the last call lets dtor run.
        native.runDisposing { logger.d(TAG, "second call on $it") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001))
        logger.i(TAG, "1001 ms later the object was disposed")
    }

    private companion object {
        const val TAG = "Example"
    }
}
