/*
 * Describes where analysed media came from: a wrapped PureLiveAbstractMedia, an id, a type, tags
 * and an original name, each of which may be null. The fields go to and come from a Parcel in one
 * fixed order.
 */
package com.calnevia.live.analysis.entity

import android.os.Parcel
import android.os.Parcelable

import com.calnevia.live.core.model.PureLiveAbstractMedia

data class SourceMedia(
    val ozMedia: PureLiveAbstractMedia? = null,
    val mediaId: String? = null,
    val mediaType: String? = null,
    val tags: List<String>? = null,
    val originalName: String? = null
) : Parcelable {
    /**
     * The class loader lets readParcelable find the class of the nested media. The field order
     * must match writeToParcel.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(SourceMedia::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(ozMedia, flags)
        parcel.writeString(mediaId)
        parcel.writeString(mediaType)
        // A null list is written as length -1, and createStringArrayList turns that back into
        // null.
        parcel.writeStringList(tags)
        parcel.writeString(originalName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceMedia> = object : Parcelable.Creator<SourceMedia> {
            override fun createFromParcel(parcel: Parcel): SourceMedia {
                return SourceMedia(parcel)
            }

            override fun newArray(size: Int): Array<SourceMedia?> {
                return arrayOfNulls(size)
            }
        }
    }
}
