package com.calnevia.live.analysis.entity

import android.os.Parcel
import android.os.Parcelable
import com.calnevia.live.core.model.PureLiveAbstractMedia

/**
 * @property type Type of analysis
 * @property mode The mode in which the analysis will be performed.
 * @property mediaList The list of media to be processed
 * @property strategy The strategy to reduce media size when building submission
 * @property params Optional parameters required by the analysis.
 */
data class Analysis(
    val type: Type,
    val mode: Mode,
    val mediaList: List<PureLiveAbstractMedia>,
    val params: Map<String, Any?> = emptyMap(),
    val strategy: SizeReductionStrategy = SizeReductionStrategy.UPLOAD_COMPRESSED
) : Parcelable {

    /**
     * Not written to the Parcel, so an Analysis restored from a Parcel always starts with an empty
     * list here. Because it sits outside the primary constructor, it also plays no part in equals,
     * hashCode, toString or copy: two analyses that differ only in keepMedia compare equal, and
     * copy() returns an instance whose keepMedia is empty again. Set it again after either step if
     * it is needed.
     */
    internal var keepMedia: List<ResultMedia> = emptyList()

    /**
     * @property LIVENESS checks the media for spoofing: a photo, screen or mask instead of a live face
     * @property BIOMETRY verifies if there is a real and alive user
     * @property QUALITY returns whether medias meet quality requirements (blurry, exposure, etc.)
     * @property DOCUMENTS returns whether medias meet quality requirements for document processing
     */
    enum class Type { BIOMETRY, QUALITY, DOCUMENTS, LIVENESS }

    /**
     * @property ON_DEVICE All processing will be executed locally on the device
     * @property SERVER_BASED All processing will be executed on the server
     * @property HYBRID Some processing will be executed locally on the device, some will be executed on the server
     */
    enum class Mode { ON_DEVICE, SERVER_BASED, HYBRID }

    /**
     * @property UPLOAD_ORIGINAL the smallest original media is used in the submission
     * @property UPLOAD_COMPRESSED the original media are compressed to fit into size limits
     * @property UPLOAD_BEST_SHOT all original medias are replaced by the best shot
     * @property UPLOAD_NOTHING no medias are uploaded
     */
    enum class SizeReductionStrategy { UPLOAD_ORIGINAL, UPLOAD_COMPRESSED, UPLOAD_BEST_SHOT, UPLOAD_NOTHING }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(mode.name)
        parcel.writeParcelableArray(mediaList.toTypedArray(), flags)
        parcel.writeMap(params)
        parcel.writeString(strategy.name)
    }

    companion object CREATOR : Parcelable.Creator<Analysis> {
        override fun createFromParcel(parcel: Parcel) = Analysis(
            Type.valueOf(parcel.readString()!!),
            Mode.valueOf(parcel.readString()!!),
            parcel.readParcelableArray(Analysis::class.java.classLoader)!!.map { it as PureLiveAbstractMedia },
            HashMap<String, Any?>().apply { parcel.readMap(this, Analysis::class.java.classLoader) },
            SizeReductionStrategy.valueOf(parcel.readString()!!)
        )

        override fun newArray(size: Int) = arrayOfNulls<Analysis>(size)
    }
}
