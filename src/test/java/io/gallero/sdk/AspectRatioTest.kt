/*
 * Checks that a 4:3 AspectRatio comes back unchanged both through a Parcel and through Java object
 * serialization.
 */
package io.gallero.sdk

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class AspectRatioTest {
    /**
     * A delta of 0.0 demands that the doubles be exactly equal.
     */
    private fun assertFourByThree(ratio: AspectRatio) {
        assertEquals(4.0, ratio.width, 0.0)
        assertEquals(3.0, ratio.height, 0.0)
    }

    @Test
    fun passesThroughParcel() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(AspectRatio(4.0, 3.0), 0)
        // Rewinds to the start so the read sees what was just written, and recycle then returns
        // the Parcel to its pool.
        parcel.setDataPosition(0)
        assertFourByThree(parcel.readParcelable(AspectRatio::class.java.classLoader, AspectRatio::class.java)!!)
        parcel.recycle()
    }

    @Test
    fun passesThroughJavaSerialization() {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(AspectRatio(4.0, 3.0)) } }
        assertFourByThree(ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject() as AspectRatio)
    }
}
