/*
 * Groups the analysis results of one request with a folder id and an overall resolution, and
 * parcels them. writeToParcel writes the folder id, the resolution name, the result count, and
 * then each AnalysisResult. createFromParcel reads them back in the same order and hands each item
 * to AnalysisResult.CREATOR.
 */
package com.calnevia.live.analysis.entity

import android.os.Parcel
import android.os.Parcelable

data class RequestResult(
        val folderId: String?,
        val resolution: Resolution,
        val analysisResults: List<AnalysisResult>) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(folderId)
            writeString(resolution.name)
            // An empty list is written as a count of 0, which reads back as an empty list.
            writeInt(analysisResults.size)
            analysisResults.forEach {
                it.writeToParcel(this, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<RequestResult> {
        override fun createFromParcel(parcel: Parcel): RequestResult {
            return parcel.run {
                RequestResult(
                        folderId = readString(),
                        resolution = Resolution.valueOf(readString()!!),
                        analysisResults = (0 until readInt()).map {
                            AnalysisResult.CREATOR.createFromParcel(this)
                        }
                )
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<RequestResult>(size)
    }
}
