/*
 * Represents the kinds of result an analysis can produce (a single float, a single int, a list of
 * landmark int arrays, or four box corners) as one sealed type that can pass through an Android
 * Parcel and be shown as text. Each subclass writes its fields, and its CREATOR reads them back in
 * exactly the same order, so both sides must change together; getString picks a readable format
 * for each case.
 */
package com.calnevia.live.podium.entity

import android.os.Parcel
import android.os.Parcelable

sealed class AnalysisOutput : Parcelable {
    data class FloatOutput(val data: Float) : AnalysisOutput(), Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) { parcel.writeFloat(data) }

        companion object CREATOR : Parcelable.Creator<FloatOutput> {
            override fun createFromParcel(parcel: Parcel) = FloatOutput(parcel.readFloat())
            override fun newArray(size: Int): Array<FloatOutput?> = arrayOfNulls(size)
        }
    }

    data class IntOutput(val data: Int) : AnalysisOutput(), Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) { parcel.writeInt(data) }

        companion object CREATOR : Parcelable.Creator<IntOutput> {
            override fun createFromParcel(parcel: Parcel) = IntOutput(parcel.readInt())
            override fun newArray(size: Int): Array<IntOutput?> = arrayOfNulls(size)
        }
    }

    data class FacialLandmarks(val data: List<IntArray>) : AnalysisOutput(), Parcelable {
        override fun describeContents() = 0

        /**
         * The count goes first so createFromParcel knows how many arrays follow; for [[1, 2], [3,
         * 4]] this writes 2, then each array with its own length.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(data.size)
            for (intArray in data)
                parcel.writeIntArray(intArray)
        }

        companion object CREATOR : Parcelable.Creator<FacialLandmarks> {
            override fun createFromParcel(parcel: Parcel): FacialLandmarks {
                val size = parcel.readInt()
                val list = ArrayList<IntArray?>(size)
                repeat(size) {
                    list.add(parcel.createIntArray())
                }
                // The list is typed nullable because createIntArray can return null; the cast
                // treats every entry as a present array.
                @Suppress("UNCHECKED_CAST")
                return FacialLandmarks(list as List<IntArray>)
            }

            override fun newArray(size: Int): Array<FacialLandmarks?> = arrayOfNulls(size)
        }
    }

    data class BoundingBox(val x1: Int, val y1: Int, val x2: Int, val y2: Int) :
        AnalysisOutput(), Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(x1)
            parcel.writeInt(y1)
            parcel.writeInt(x2)
            parcel.writeInt(y2)
        }

        companion object CREATOR : Parcelable.Creator<BoundingBox> {
            /**
             * Kotlin evaluates arguments left to right, so the four reads fill x1, y1, x2 and y2
             * in the order writeToParcel used.
             */
            override fun createFromParcel(parcel: Parcel) =
                BoundingBox(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int): Array<BoundingBox?> = arrayOfNulls(size)
        }
    }

    fun getString(): String {
        // Because the hierarchy is sealed, this when is exhaustive, and a new subclass will not
        // compile until it gets a branch.
        return when (this) {
            is FloatOutput -> data.toString()
            is IntOutput -> data.toString()
            is FacialLandmarks -> data.joinToString(prefix = "[", postfix = "]") {
                // The nested joins give, for example, [[1, 2], [3, 4]], using the default comma
                // separator.
                it.joinToString(
                    prefix = "[",
                    postfix = "]"
                )
            }
            is BoundingBox -> "x1 = $x1 y1 = $y1 x2 = $x2 y2 = $y2"
        }
    }
}
