/*
 * Holds the outcome of one analysis and converts it to and from an Android Parcel. The primary
 * constructor takes every field. Two internal constructors build a result directly from an
 * Analysis: one marks every media as failed and records an error from a throwable, the other uses
 * a success flag and optional per-media scores. writeToParcel and CREATOR.createFromParcel must
 * handle fields in exactly the same order, with each nullable object preceded by a 1 or 0 presence
 * flag, so adding a field means changing both.
 */
package com.calnevia.live.analysis.entity

import android.os.Parcel
import android.os.Parcelable
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.exceptions.PureLiveException

/**
 * Optional fields default to null. Neither internal constructor sets analysisId or
 * serverRawResponse, so both stay null in the results they build.
 */
data class AnalysisResult(
        val resolution: Resolution,
        val type: Analysis.Type,
        val mode: Analysis.Mode,
        val resultMedia: List<ResultMedia>,
        val confidenceScore: Float? = null,
        val analysis: Analysis? = null,
        val analysisId: String? = null,
        val params: Map<String, Any?>? = null,
        val error: AnalysisError? = null,
        val serverRawResponse: String? = null) : Parcelable {

    /**
     * Used to generate a dummy [AnalysisResult] indicating an unsuccessful request.
     */
    internal constructor(
            throwable: Throwable,
            analysis: Analysis
    ) : this(
            resolution = Resolution.FAILED,
            type = analysis.type,
            mode = analysis.mode,
            resultMedia = analysis.mediaList.map { media ->
                ResultMedia(Resolution.FAILED, analysis.type, true, SourceMedia(media))
            },
            analysis = analysis,
            params = analysis.params,
            error = AnalysisError(
                    throwable.message,
                    (throwable as? PureLiveException)?.apiErrorCode))

    /**
     * Used to generate a dummy [AnalysisResult] indicating a successful request.
     */
    internal constructor(
            isSuccess: Boolean,
            analysis: Analysis,
            totalScore: Float?,
            scores: Map<PureLiveAbstractMedia, Pair<Boolean, Float>>?
    ) : this(
            resolution = if (isSuccess) Resolution.SUCCESS else Resolution.DECLINED,
            type = analysis.type,
            mode = analysis.mode,
            resultMedia = analysis.mediaList.map { media ->
                val (success, confidence) = scores?.get(media) ?: (isSuccess to null)
                // If scores is null or has no entry for this media, the media takes the overall
                // isSuccess and gets no confidence; for example, isSuccess false with null scores
                // makes every media DECLINED with a null confidence.
                ResultMedia(
                        resolution = if (success) Resolution.SUCCESS else Resolution.DECLINED,
                        type = analysis.type,
                        isOnDevice = true,
                        sourceMedia = SourceMedia(media),
                        confidenceScore = confidence)
            },
            confidenceScore = totalScore,
            analysis = analysis,
            params = analysis.params)

    /**
     * In the failure constructor, apiErrorCode is taken from a PureLiveException and is null for
     * any other throwable.
     */
    data class AnalysisError(
            val message: String? = null,
            val apiErrorCode: Int? = null) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(message)
            // The flag separates a null code from a real one, since writeInt cannot store null; a
            // code of 0 is written as 1 then 0.
            if (apiErrorCode == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(apiErrorCode)
            }
        }

        companion object CREATOR : Parcelable.Creator<AnalysisError> {
            /**
             * The flag is read first, and the second int is read only when the flag is nonzero,
             * matching writeToParcel.
             */
            override fun createFromParcel(parcel: Parcel) =
                    AnalysisError(parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<AnalysisError?>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(resolution.name)
            writeString(type.name)
            writeString(mode.name)
            // The count comes before the items so that createFromParcel knows how many ResultMedia
            // to read back.
            writeInt(resultMedia.size)
            resultMedia.forEach {
                it.writeToParcel(this, flags)
            }
            // A null score writes only the 0 flag; a present score writes 1 followed by the float.
            confidenceScore?.let {
                writeInt(1)
                writeFloat(it)
            } ?: writeInt(0)
            analysis?.let {
                writeInt(1)
                it.writeToParcel(this, flags)
            } ?: writeInt(0)
            // writeString accepts null, so analysisId needs no presence flag.
            writeString(analysisId)
            // Params are written as a presence flag, then the entry count, then key/value pairs.
            // Values go through writeValue, so each must be a type a Parcel can write.
            params?.let {
                writeInt(1)
                writeInt(it.size)
                it.entries.forEach { entry ->
                    writeString(entry.key)
                    writeValue(entry.value)
                }
            } ?: writeInt(0)
            error?.let {
                writeInt(1)
                it.writeToParcel(this, flags)
            } ?: writeInt(0)
            writeString(serverRawResponse)
        }
    }

    companion object CREATOR : Parcelable.Creator<AnalysisResult> {
        override fun createFromParcel(parcel: Parcel): AnalysisResult {
            return parcel.run {
                // Named arguments are evaluated in source order, and that order keeps the reads
                // aligned with the writes. A missing enum name fails at the null assertion, and an
                // unknown name makes valueOf throw.
                AnalysisResult(
                        resolution = Resolution.valueOf(readString()!!),
                        type = Analysis.Type.valueOf(readString()!!),
                        mode = Analysis.Mode.valueOf(readString()!!),
                        resultMedia = (0 until readInt()).map {
                            ResultMedia.CREATOR.createFromParcel(this)
                        },
                        confidenceScore = if (readInt() == 0) null else readFloat(),
                        analysis = if (readInt() == 0) null else Analysis.CREATOR.createFromParcel(this),
                        analysisId = readString(),
                        params = if (readInt() == 0) null else (0 until readInt()).associate {
                            // readValue uses this class's class loader to rebuild each param
                            // value.
                            readString()!! to readValue(AnalysisResult::class.java.classLoader)
                        },
                        error = if (readInt() == 0) null else AnalysisError.createFromParcel(this),
                        serverRawResponse = readString()
                )
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<AnalysisResult>(size)
    }
}
