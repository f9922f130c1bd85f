package com.fenvabex.mfl.face.bestface

import android.graphics.Bitmap
import android.graphics.PointF
import com.fenvabex.mfl.face.model.FeedbackMessage

/** A captured face image with its feedback, eye positions and distance from the phone. */
class FaceCrop(
    val image: Bitmap,
    val feedbackMessages: Array<FeedbackMessage>,
    val leftEye: PointF,
    val rightEye: PointF,
    val distance: Float
)
