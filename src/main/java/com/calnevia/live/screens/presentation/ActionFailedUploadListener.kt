/*
 * Reports how the upload of a video recorded for a failed action ended. On success it logs the
 * file name and the target folder and writes an ACTION_FAILED journal entry. On error it only logs
 * the file name and the exception.
 */
package com.calnevia.live.screens.presentation

import com.calnevia.live.analysis.AnalysisRequest
import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import java.io.File

internal class ActionFailedUploadListener(private val file: File) : AnalysisRequest.AnalysisListener {
    override fun onSuccess(result: RequestResult) {
        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Action failed: video uploaded success ${file.name} to folder ${result.folderId}")
        // The journal entry carries only the folder id from the upload result, not the file.
        PureLiveLogger.logJournal(JournalEntry.Event.ACTION_FAILED, JournalEntry.Context(folderId = result.folderId))
    }

    override fun onError(error: PureLiveException) {
        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Action failed: upload error ${file.name}: $error")
    }
}
