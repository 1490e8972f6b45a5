package io.gallero.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable
import kotlin.jvm.JvmField

/**
 * AspectRatio class represents an aspect ratio for taking pictures.
 *
 * For instance, `AspectRatio(4.0, 3.0)` stands for a 4:3 aspect ratio.
 * @property width represents width portion of the aspect ratio.
 * @property height represents height portion of the aspect ratio.
 */
@Parcelize
class AspectRatio
/**
 * Constructs a new [AspectRatio] instance.
 *
 * @param width represents width portion of the aspect ratio.
 * @param height represents height portion of the aspect ratio.
 */
constructor(
    @JvmField val width: Double,
    @JvmField val height: Double
) : Parcelable, Serializable {
    // Returns 0 because the parceled fields are two doubles and no file descriptors, so the
    // CONTENTS_FILE_DESCRIPTOR flag stays unset.
    override fun describeContents() = 0
}
