/*
 * Decrypts AES-GCM ciphertext read from a wrapped stream, using a native object whose pointer is
 * created at construction and freed in close. Each read refills a fixed buffer from the source
 * once it is drained, passes the unconsumed part to native crypt, and advances by the count the
 * native side reports as consumed. When the source is exhausted and crypt yields nothing more,
 * cryptFinal checks the tag, and only then does the stream end.
 */
package io.gallero.cryptio

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

class AesGcmDecryptingInputStream(
    inputStream: InputStream,
    key: ByteArray,
    aad: ByteArray? = null,
    inBufferSize: Int = 1024 * 4
) : FilterInputStream(inputStream) {
    private var nativeImplPtr: Long = 0L
    private val inBuffer = ByteArray(inBufferSize)
    private var bytesInBuffer = 0
    private var inBufferPos = 0
    private val singleByteBuffer = ByteArray(1)
    /** End of stream is reported only once cryptFinal has verified the tag. */
    private var tagVerified = false

    init {
        nativeImplPtr = init(key, aad)
        // A zero pointer means native setup failed. A key that is neither 16 nor 32 bytes long is
        // reported as IllegalArgumentException, and any other failure as RuntimeException.
        RuntimeException("Failed to initialize AesGcmOutputStream").takeIf { nativeImplPtr == 0L }?.let { throwable ->
            IllegalArgumentException("Invalid key length. Must be 16 or 32 bytes for AES-128 or AES-256 respectively.")
                .takeIf { key.size != 16 && key.size != 32 }?.let { throw it }
            throw(throwable)
        }
    }

    override fun read(): Int {
        // A count of 0 means a call consumed only IV or held-back bytes; read again until a byte comes.
        val readBytesCount = generateSequence { read(singleByteBuffer, 0, 1) }.first { it != 0 }
        if (readBytesCount == -1) {
            return -1
        }
        return singleByteBuffer[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (tagVerified) {
            return -1
        }
        if (len == 0) {
            return 0
        }

        // The buffer is refilled only after the previous chunk is fully consumed; in.read may
        // return -1 here, which marks the source as exhausted for every later call.
        if (inBufferPos == bytesInBuffer) {
            inBufferPos = 0
            bytesInBuffer = `in`.read(inBuffer)
        }

        // After exhaustion, crypt receives a null buffer with length 0, so it can only flush
        // output it still holds; with 4096 bytes buffered and inBufferPos 1000, it instead
        // receives offset 1000 and length 3096.
        var bytesWritten = crypt(
            nativeImplPtr,
            if (bytesInBuffer != -1) inBuffer else null,
            if (bytesInBuffer != -1) inBufferPos else 0,
            if (bytesInBuffer != -1) bytesInBuffer - inBufferPos else 0,
            b, off, len
        )

        if (bytesWritten != -1) {
            // Zero output with no input left means all plaintext has been emitted, so this is the
            // only point where cryptFinal runs and -1 is returned.
            if (bytesWritten == 0 && bytesInBuffer == -1) {
                bytesWritten = if (cryptFinal(nativeImplPtr)) {
                    tagVerified = true
                    -1
                } else {
                    throw IOException("Authentication tag failed to verify")
                }
            } else {
                // The position advances by the native consumed count rather than by bytesWritten,
                // because input consumed and output produced are reported separately.
                inBufferPos += getLastBytesRead(nativeImplPtr)
            }
        } else {
            throw IOException("Failed to decrypt data")
        }

        return bytesWritten
    }

    override fun close() {
        // Frees the native object before the wrapped stream is closed.
        destroy(nativeImplPtr)
        nativeImplPtr = 0L
        super.close()
    }

    companion object {
        init {
            // Runs once when the companion is initialised, so the external functions are bound
            // before init is first called.
            System.loadLibrary("cryptio")
        }

        @JvmStatic
        private external fun init(key: ByteArray, aad: ByteArray?): Long

        @JvmStatic
        private external fun destroy(implPtr: Long)

        @JvmStatic
        private external fun crypt(
            implPtr: Long,
            inBuffer: ByteArray?,
            inBufferOffset: Int,
            inBufferLength: Int,
            outBuffer: ByteArray,
            outBufferOffset: Int,
            outBufferLength: Int
        ): Int

        @JvmStatic
        private external fun getLastBytesRead(implPtr: Long): Int

        @JvmStatic
        private external fun cryptFinal(implPtr: Long): Boolean
    }
}
