package com.zalrevex.pay.mdr

import com.fenvabex.mfl.face.Result

/** Keeps the last liveness result for the channel to send to Dart. */
object DataRepository {
    private var livenessResult: Result? = null

    fun getLivenessResult(): Result? = livenessResult

    fun setLivenessResult(result: Result?) {
        livenessResult = result
    }
}
