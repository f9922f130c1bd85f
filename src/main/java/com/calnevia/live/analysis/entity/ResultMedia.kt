/*
 * Holds one analysis result: an optional resolution, its type, an on-device flag, the source media
 * and an optional confidence score. It can be sent through a Parcel. writeToParcel and the private
 * constructor handle the fields in the same order, and each nullable field carries a leading int
 * marker.
 */
package com.calnevia.live.analysis.entity

import android.os.Parcel
import android.os.Parcelable

data class ResultMedia(
    val resolution: Resolution?,
    val type: Analysis.Type,
    val isOnDevice: Boolean,
    val sourceMedia: SourceMedia,
    val confidenceScore: Float? = null
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. A marker of 0 yields null
     * without reading a value. If only one side is reordered, every later read is misaligned.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt().let { if (it == 0) null else Resolution.valueOf(parcel.readString()!!) },
        Analysis.Type.valueOf(parcel.readString()!!),
        parcel.readInt() != 0,
        SourceMedia.CREATOR.createFromParcel(parcel),
        parcel.readInt().let { if (it == 0) null else parcel.readFloat() }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null resolution is written as a lone 0. Otherwise a 1 is followed by the enum name,
        // which valueOf later turns back into the constant.
        if (resolution == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeString(resolution.name)
        }
        parcel.writeString(type.name)
        parcel.writeInt(if (isOnDevice) 1 else 0)
        // SourceMedia is written inline with no class name, so the reader must call
        // SourceMedia.CREATOR directly.
        sourceMedia.writeToParcel(parcel, flags)
        if (confidenceScore == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeFloat(confidenceScore)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ResultMedia> {
        override fun createFromParcel(parcel: Parcel): ResultMedia = ResultMedia(parcel)
        override fun newArray(size: Int): Array<ResultMedia?> = arrayOfNulls(size)
    }
}
