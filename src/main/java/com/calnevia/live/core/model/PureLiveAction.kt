/*
 * Lists the liveness actions, each with a rules file name, a duration and a time-to-end-target
 * value; these default to 5000 and 2000, and Blank and OneShot use shorter values. Each action
 * maps to a media tag and back. Each action also builds an on-screen hint from a string resource
 * and an icon taken from the SDK's global config. Parceling writes only the constant's name and
 * reads it back through valueOf, so the constant names act as the stored format.
 */
package com.calnevia.live.core.model

import android.os.Parcel
import android.os.Parcelable
import com.calnevia.live.R
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.podium.entity.AnalysisResult

enum class PureLiveAction(
    val rulesFileName: String,
    val duration: Int = 5000,
    val timeToEndTarget: Int = 2000
) : Parcelable {
    Blank(
        "rules_blank",
        duration = 700,
        timeToEndTarget = 0
    ),
    OneShot(
        "rules_one_shot",
        duration = 500,
        timeToEndTarget = 0
    ),
    HeadDown(
        "rules_down"
    ),
    EyeBlink(
        "rules_eyes"
    ),
    HeadLeft(
        "rules_left"
    ),
    HeadRight(
        "rules_right"
    ),
    HeadUp(
        "rules_up"
    ),
    Scan(
        "rules_scan",
    ),
    Smile(
        "rules_smile"
    );

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PureLiveAction> = object : Parcelable.Creator<PureLiveAction> {
            // A null string fails the !! check, and a name that matches no constant makes valueOf
            // throw IllegalArgumentException.
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<PureLiveAction>(size)
        }

        // OneShot has no reverse mapping and yields null
        fun fromPureLiveMediaTag(tag: PureLiveMediaTag): PureLiveAction? {
            // The zoom and photo tags also fall through to else and give null.
            return when (tag) {
                PureLiveMediaTag.VideoSelfieEyes -> EyeBlink
                PureLiveMediaTag.VideoSelfieLeft -> HeadLeft
                PureLiveMediaTag.VideoSelfieRight -> HeadRight
                PureLiveMediaTag.VideoSelfieHigh -> HeadUp
                PureLiveMediaTag.VideoSelfieDown -> HeadDown
                PureLiveMediaTag.VideoSelfieSmile -> Smile
                PureLiveMediaTag.VideoSelfieScan -> Scan
                PureLiveMediaTag.Blank -> Blank
                else -> null
            }
        }

        fun fromPureLiveMediaTagString(tag: String): PureLiveAction? {
            // Matches on the tag's value string, not its constant name, so "video_selfie_left"
            // resolves to HeadLeft while "VideoSelfieLeft" or any unknown string gives null.
            return PureLiveMediaTag.values().firstOrNull { e -> e.value == tag }?.let { fromPureLiveMediaTag(it) }
        }
    }

    internal val pureLiveMediaTag: PureLiveMediaTag
        get() {
            // The when is exhaustive with no else, so adding a constant forces a branch here.
            return when (this) {
                EyeBlink -> PureLiveMediaTag.VideoSelfieEyes
                HeadLeft -> PureLiveMediaTag.VideoSelfieLeft
                HeadRight -> PureLiveMediaTag.VideoSelfieRight
                HeadUp -> PureLiveMediaTag.VideoSelfieHigh
                HeadDown -> PureLiveMediaTag.VideoSelfieDown
                Smile -> PureLiveMediaTag.VideoSelfieSmile
                Scan -> PureLiveMediaTag.VideoSelfieScan
                OneShot -> PureLiveMediaTag.VideoSelfieOneShot
                Blank -> PureLiveMediaTag.Blank
            }
        }

    internal val hint: AnalysisResult.Hint get() {
        // The icons are read from the global config on every access, so the hint reflects the
        // config at the time of the call.
        val icons = PureLiveLivenessSDK.config.customization.faceFrameCustomization.visualization.icons
        return when (this) {
            EyeBlink -> AnalysisResult.Hint(R.string.action_blink_go, hintRes = icons.closeEye)
            HeadLeft -> AnalysisResult.Hint(R.string.action_head_left_go, hintRes = icons.arrowLeft)
            HeadRight -> AnalysisResult.Hint(R.string.action_head_right_go, hintRes = icons.arrowRight)
            HeadUp -> AnalysisResult.Hint(R.string.action_head_up_go, hintRes = icons.arrowUp)
            HeadDown -> AnalysisResult.Hint(R.string.action_head_down_go, hintRes = icons.arrowDown)
            Smile -> AnalysisResult.Hint(R.string.action_smile_go, hintRes = icons.toSmile)
            // Scan, OneShot and Blank get text only and no icon.
            Scan -> AnalysisResult.Hint(R.string.action_scan_go)
            OneShot -> AnalysisResult.Hint(R.string.look_at_screen)
            Blank -> AnalysisResult.Hint(R.string.look_at_screen)
        }
    }

    /**
     * The parcel holds only a string and no file descriptors, so the flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
    }
}
