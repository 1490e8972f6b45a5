/*
 * Checks the AES-GCM stream pair with a fixed key, fixed associated data and 10,000 seeded random
 * bytes. The output is a 12-byte IV, then the ciphertext, then a 16-byte tag, and the plain JDK
 * cipher can decrypt it. Changed or cut-short input must raise IOException, and a 20-byte key is
 * refused.
 */
package io.gallero.cryptio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.util.Random

class AesGcmStreamsTest {
    private val key = ByteArray(32).also { Random(1).nextBytes(it) }
    private val aad = "header".toByteArray()
    private val data = ByteArray(10_000).also { Random(2).nextBytes(it) }

    /**
     * Sends the first byte through the single-byte write and the rest in slices of up to 1000
     * bytes. For 10,000 bytes the last slice starts at 9001 and is 999 long, and empty input
     * writes nothing.
     */
    private fun encrypt(plain: ByteArray, outBufferSize: Int = 4096): ByteArray {
        val sink = ByteArrayOutputStream()
        AesGcmEncryptingOutputStream(sink, key, aad, outBufferSize).use { stream ->
            if (plain.isNotEmpty()) stream.write(plain[0].toInt())
            for (pos in 1 until plain.size step 1000) stream.write(plain, pos, minOf(1000, plain.size - pos))
        }
        return sink.toByteArray()
    }

    private fun decryptingStream(encrypted: ByteArray) =
        AesGcmDecryptingInputStream(ByteArrayInputStream(encrypted), key, aad)

    private fun readByteByByte(encrypted: ByteArray) = decryptingStream(encrypted).use { stream ->
        generateSequence { stream.read() }.takeWhile { it != -1 }.map { it.toByte() }.toList().toByteArray()
    }

    @Test
    fun roundTripsInChunksAndByteByByte() {
        val encrypted = encrypt(data)
        // 12 + 10,000 + 16 gives 10,028 bytes.
        assertEquals(12 + data.size + 16, encrypted.size)
        assertArrayEquals(data, decryptingStream(encrypted).use { it.readBytes() })
        assertArrayEquals(data, readByteByByte(encrypted))
    }

    @Test
    fun emptyMessageRoundTrips() {
        val encrypted = encrypt(ByteArray(0))
        assertEquals(12 + 16, encrypted.size)
        assertEquals(0, readByteByByte(encrypted).size)
        assertEquals(0, decryptingStream(encrypted).use { it.readBytes() }.size)
    }

    @Test
    fun outputSmallerThanIvAndTagDecryptsWithJdkCipher() {
        // A 5-byte output buffer is smaller than both the IV and the tag, yet the result still
        // reads as IV, then ciphertext and tag.
        val encrypted = encrypt(data, outBufferSize = 5)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, encrypted, 0, 12))
        cipher.updateAAD(aad)
        assertArrayEquals(data, cipher.doFinal(encrypted, 12, encrypted.size - 12))
    }

    @Test
    fun changedOrShortInputFailsToDecrypt() {
        // Byte 100 lies past the 12-byte IV, so the change lands in the ciphertext, while the
        // 20-byte copy keeps the IV but is shorter than a tag.
        val changed = encrypt(data).also { it[100] = (it[100] + 1).toByte() }
        for (encrypted in listOf(changed, changed.copyOf(20))) {
            assertThrows(IOException::class.java) { decryptingStream(encrypted).use { it.readBytes() } }
        }
    }

    @Test
    fun wrongKeyLengthIsRejected() {
        assertThrows(IllegalArgumentException::class.java) { AesGcmEncryptingOutputStream(ByteArrayOutputStream(), ByteArray(20)) }
        assertThrows(IllegalArgumentException::class.java) { AesGcmDecryptingInputStream(ByteArrayInputStream(ByteArray(0)), ByteArray(20)) }
    }
}
