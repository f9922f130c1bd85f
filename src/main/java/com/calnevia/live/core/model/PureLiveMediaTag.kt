/*
 * Lists media tag kinds, each with the string value used as its label. PureLiveAction maps the
 * video tags to actions and looks tags up by this value. The zoom and photo tags have no matching
 * action.
 */
package com.calnevia.live.core.model

enum class PureLiveMediaTag(val value: String) {
    VideoSelfieLeft(value = "video_selfie_left"),
    VideoSelfieRight(value = "video_selfie_right"),
    VideoSelfieDown(value = "video_selfie_down"),
    VideoSelfieHigh(value = "video_selfie_high"),
    VideoSelfieZoomIn(value = "video_selfie_zoom_in"),
    VideoSelfieZoomOut(value = "video_selfie_zoom_out"),
    VideoSelfieSmile(value = "video_selfie_smile"),
    VideoSelfieEyes(value = "video_selfie_eyes"),
    VideoSelfieScan(value = "video_selfie_scan"),
    VideoSelfieOneShot(value = "video_selfie_oneshot"),
    PhotoSelfie(value = "photo_selfie"),
    PhotoIdFront(value = "photo_id_front"),
    PhotoIdBack(value = "photo_id_back"),
    PhotoIdPortrait(value = "photo_id_portrait"),
    Blank(value = "video_selfie_blank")
}
