/*
 * Drives one analysis request from media validation to a final RequestResult. Analyses are split
 * by mode, and the runner runs the on-device-only and hybrid groups locally. Upload happens only
 * when the request's media set, the server analyses' media or the runner's hybrid picks are
 * non-empty. Hybrid results with any non-successful media are rebuilt as server analyses and sent
 * with the server-based ones, then polled. The polled results are merged with local results, and
 * status changes go to the listener through the main dispatcher.
 */
package com.calnevia.live.analysis

import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.analysis.entity.AnalysisResult
import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.analysis.entity.Resolution
import com.calnevia.live.analysis.entity.ResultMedia
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.exceptions.TokenException
import com.calnevia.live.logging.JournalEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the analysis request: on-device analyses first, then media upload and server analyses
 * @param analysisRequest The request to run
 * @param runner The runner executing the request
 * @param listener Interface to report status changes to
 */
internal suspend fun runAnalysisRequest(analysisRequest: AnalysisRequest, runner: AnalysisRequest.Runner, listener: AnalysisRequest.AnalysisListener): RequestResult {
    // Each update is launched in a fresh coroutine on the main dispatcher, so the listener runs
    // there without this suspend function waiting; delivery can lag behind later steps, even the
    // return.
    val updateStatusCallBack: (AnalysisRequest.AnalysisStatus) -> Unit = {
        CoroutineScope(Dispatchers.Main).launch {
            listener.onStatusChange(it)
        }
    }
    val analyses = analysisRequest.analyses
    val serverAnalysis = analyses.filter { it.mode == Analysis.Mode.SERVER_BASED }
    val hybridLocalAnalysis = analyses.filter { it.mode == Analysis.Mode.HYBRID }
    val localOnlyAnalysis = analyses.filter { it.mode == Analysis.Mode.ON_DEVICE }

    val allMedia = arrayListOf<PureLiveAbstractMedia>().apply {
        analyses.forEach { addAll(it.mediaList) }
    }

    // check throws IllegalStateException on the first media whose validate() is false, before
    // anything is logged or run.
    allMedia.forEach {
        check(it.validate()) {
            "Media files validation failed"
        }
    }

    runner.ozLogger.logJournal(
        JournalEntry.Event.ANALYSIS_REQUEST_RUN,
        JournalEntry.Context(
            analysisRequest = with(runner) { analysisRequest.getAnalysisRequestForLog() }
        )
    )

    val localAnalysisResults = runner.runOnDeviceAnalyses(updateStatusCallBack, localOnlyAnalysis)
    // Hybrid analyses also run locally; their results decide which extra media the runner adds to
    // the upload.
    val hybridLocalResults = runner.runOnDeviceAnalyses(updateStatusCallBack, hybridLocalAnalysis)
    val mediaToUpload = analysisRequest.mediaSet +
            serverAnalysis.flatMap { it.mediaList } +
            runner.getHybridMediaToUpload(hybridLocalResults)

    // With nothing to upload the request completes without the service: no login check, and
    // requestId stays null.
    val (requestId, resultList) = if (mediaToUpload.isEmpty()) {
        Pair(null, localAnalysisResults + hybridLocalResults)
    } else {
        val isLoggedIn = runner.service.isLoggedIn
        // Login is required only on the upload path; TokenException is thrown before any upload
        // starts.
        if (!isLoggedIn) {
            throw TokenException()
        }

        val (requestId, sourceMedia) = runner.uploadMedia(
            mediaToUpload,
            analysisRequest.folderMeta,
            analysisRequest.folderId
        ) {
            updateStatusCallBack(it)
        }
        val hybridRemote = mutableListOf<AnalysisResult>()
        val hybridRemoteToRerun = mutableListOf<Analysis>()
        // A hybrid result is kept only if every media succeeded. Example: with 3 media and one not
        // SUCCESS, a new analysis is built from that one media's ozMedia, keeping the other two as
        // keepMedia. mapNotNull drops media without ozMedia.
        hybridLocalResults.forEach { hybridResult ->
            val unsuccessfulMedia = arrayListOf<ResultMedia>()
            val successfulMedia = arrayListOf<ResultMedia>()
            hybridResult.resultMedia.forEach { resultMedia ->
                if (resultMedia.resolution != Resolution.SUCCESS) {
                    unsuccessfulMedia.add(resultMedia)
                } else {
                    successfulMedia.add(resultMedia)
                }
            }
            if (unsuccessfulMedia.isNotEmpty()) {
                val media = unsuccessfulMedia.mapNotNull { it.sourceMedia.ozMedia }
                val newAnalysis = Analysis(
                    hybridResult.type,
                    hybridResult.mode,
                    media,
                    hybridResult.params ?: mapOf()
                ).apply {
                    keepMedia = successfulMedia
                }
                hybridRemoteToRerun.add(newAnalysis)
            } else {
                hybridRemote.add(hybridResult)
            }
        }

        // When no analysis needs the server, the upload only yields the request id, and results
        // return without polling.
        if (serverAnalysis.isEmpty() && hybridRemoteToRerun.isEmpty()) {
            Pair(requestId, localAnalysisResults + hybridRemote)
        } else {
            updateStatusCallBack(AnalysisRequest.AnalysisStatus.RunningAnalysis)
            //server analyses plus hybrid analyses to rerun on the server
            val allExternal = serverAnalysis + hybridRemoteToRerun

            //add analysis on the server
            val serverAnalysesMap = runner.addServerAnalyses(allExternal, requestId, sourceMedia)
            //check results until all done
            val results = runner.waitForServerResults(requestId, serverAnalysesMap, sourceMedia)
            Pair(
                first = requestId,
                second = results + hybridRemote + localAnalysisResults
            )
        }
    }

    // Runs on both the local and upload paths, but is skipped if any step above throws.
    runner.clearMediaFiles(analysisRequest.mediaSet)

    // Uses the highest Resolution in its enum declaration order across all results; an empty
    // result list gives FAILED.
    val maxResolution = resultList.map { it.resolution }.maxOrNull() ?: Resolution.FAILED
    return RequestResult(requestId, maxResolution, resultList)
}
