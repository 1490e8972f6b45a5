/*
 * Encrypts bytes written to it with AES-GCM through a native object and forwards the ciphertext to
 * a wrapped stream. Each write is fed to native crypt in a loop; every pass emits at most
 * outBuffer.size bytes and advances by the count the native side consumed. close runs cryptFinal,
 * drains any remaining output, then frees the native object and closes the wrapped stream, even
 * when a step throws.
 */
package io.gallero.cryptio

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

class AesGcmEncryptingOutputStream(
    outputStream: OutputStream,
    key: ByteArray,
    aad: ByteArray? = null,
    outBufferSize: Int = 1024 * 4
) : FilterOutputStream(outputStream) {
    private var nativeImplPtr = 0L

    private val singleByteBuffer = ByteArray(1)
    private val outBuffer = ByteArray(outBufferSize)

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

    override fun write(b: Int) {
        singleByteBuffer[0] = b.toByte()
        // Single bytes go through the array path, so all input passes through the same crypt loop.
        write(singleByteBuffer, 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        var pos = off
        var remaining = len
        // One crypt call is bounded by outBuffer and may consume only part of the input, so the
        // loop repeats until every byte is taken; a len of 0 writes nothing.
        while (remaining > 0) {
            val bytesWritten = crypt(nativeImplPtr, b, pos, remaining, outBuffer, 0, outBuffer.size)
            if (bytesWritten != -1) {
                out.write(outBuffer, 0, bytesWritten)
                // Input is advanced by the native consumed count, not by bytesWritten, since
                // output size and input consumed are reported separately.
                val bytesRead = getLastBytesRead(nativeImplPtr)
                pos += bytesRead
                remaining -= bytesRead
            } else {
                throw IOException("Failed to encrypt data")
            }
        }
    }

    override fun close() {
        var crypted: Int
        try {
            // cryptFinal runs first; the crypt calls that follow take null input and only drain
            // whatever output the native side still holds.
            if (!cryptFinal(nativeImplPtr)) {
                throw IOException("Failed to finalize encryption")
            }
            // The loop repeats while a pass fills outBuffer completely, because more output may be
            // pending; with a 4096-byte buffer, a pass returning 4096 loops again and a pass
            // returning 16 stops.
            do {
                crypted = crypt(nativeImplPtr, null, 0, 0, outBuffer, 0, outBuffer.size)
                if (crypted == -1) {
                    throw IOException("Failed to finalize encryption")
                }
                out.write(outBuffer, 0, crypted)
            } while (crypted >= outBuffer.size)
        } finally {
            // Runs even when finalizing or writing throws, so the native object is always freed and
            // the wrapped stream closed.
            destroy(nativeImplPtr)
            nativeImplPtr = 0L
            out.close()
        }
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
