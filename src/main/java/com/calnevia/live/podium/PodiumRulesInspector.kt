/*
 * Turns camera frames into liveness results for one action by checking them against that action's
 * loaded rule set. The constructor loads the rule set first (stages, capture definitions and
 * numeric constants), blocking for up to five seconds. It then starts one coroutine that pulls
 * each submitted frame from a single-slot channel and runs the analyzer on it. That coroutine
 * publishes the raw outputs to analysisOutput, updates the rolling captured values and evaluates
 * the stage rules for the current mode, emitting one AnalysisResult per frame on output. Mode
 * moves from PREPARING to STARTED to SUCCESS, and reset() or a restart callback sends it back to
 * PREPARING. The mode, timestamps, captured windows and saved bitmap live in fields shared by the
 * pipeline and the public reset() and cancel().
 */
package com.calnevia.live.podium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

import com.calnevia.live.analysis.ondevice.analyzers.PodiumAnalyzer
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.PureLiveConfig
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.podium.entity.AnalysisOutput
import com.calnevia.live.podium.entity.AnalysisResult
import com.calnevia.live.podium.entity.CaptureValue
import com.calnevia.live.podium.entity.PodiumCallback
import com.calnevia.live.podium.entity.Rule
import com.calnevia.live.podium.entity.Stage
import com.calnevia.live.podium.entity.StageContainer
import com.calnevia.live.podium.entity.Transformation
import com.calnevia.live.podium.entity.UnionOperator
import com.calnevia.live.podium.utils.PodiumFilesHelper
import com.calnevia.live.utils.fetchNamedBracesValue

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import org.tensorflow.lite.support.image.TensorImage

/**
 * Evaluates the podium rules of a [PureLiveAction] against analyzed camera frames.
 */
internal open class PodiumRulesInspector(
    context: Context,
    config: PureLiveConfig,
    private val action: PureLiveAction
) {
    /**
     * Analyzer taken from CoreInternal; it does the per-frame inference, and its inputSize is what
     * getInputSize reports.
     */
    private val podiumAnalyzer: PodiumAnalyzer = CoreInternal.podiumAnalyzer
    /**
     * With a SupervisorJob, a failing child launched by submitImage does not cancel the
     * long-running pipeline coroutine started in init; cancel() still stops them all.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)

    /**
     * Assigned inside the loader task; init waits on that task before anything reads it, so a
     * failed or timed-out load makes the constructor throw instead of leaving this unset.
     */
    private lateinit var stagesContainer: StageContainer
    /**
     * Capture definitions from the rule file; a single definition may list several
     * transformations, and resetCaptureValues splits it into one key per transformation.
     */
    private var currentCaptureValues: List<CaptureValue> = emptyList()
    /**
     * Rolling sample window per captured key, where each key carries exactly one transformation.
     * MIN/MAX keys hold one value, and MEAN-family keys hold up to `length` recent samples.
     */
    private val capturedValues = LinkedHashMap<CaptureValue, FloatArray>()
    /**
     * Numeric constants by name, read by inspectRule when a rule output names a "constant" key.
     */
    private val constants: LinkedHashMap<String, Float> = LinkedHashMap()
    /**
     * Blank uses config.shortActionDuration when that is non-null, and every other action uses
     * action.duration. It is compared with millisecond clock differences below.
     */
    private val actionDuration: Int = (if (action == PureLiveAction.Blank) {
        config.shortActionDuration
    } else {
        null
    }) ?: action.duration
    /**
     * Kept so init can wait on the rule load with a timeout.
     */
    private val fetchActionRulesTask: Future<*>

    /**
     * Capacity 1 with DROP_OLDEST means send never suspends; while a frame is being analyzed, a
     * newer frame replaces the one waiting, so only the latest is processed next.
     */
    private val input = Channel<TensorImage>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Default MutableSharedFlow has no replay or buffer: with no collector an emitted result is
     * lost, and with collectors emit suspends until they take it, which slows the pipeline.
     */
    internal var output = MutableSharedFlow<AnalysisResult>()
    internal var analysisOutput = MutableSharedFlow<Map<String, AnalysisOutput?>>()

    /**
     * Relative frame width for the active camera, read from the "frame" constant; it stays null
     * when that entry has no number for the camera.
     */
    internal var frameRelativeWidth: Float? = null

    /**
     * Starts at -1 so that the first confidence above bestScoreThreshold after the action starts
     * is recorded.
     */
    private var lastBestScore = -1f
    private var bestScoreThreshold: Float = 0.5f

    /**
     * Zero means the preparing clock is not running, and the face-alignment timeout is only
     * checked while this is positive. Only setMode(PREPARING), reached through reset(), sets it,
     * so it stays 0 after construction until the first reset.
     */
    private var preparingStartTime = 0L
    /**
     * Set when the mode becomes STARTED and kept through SUCCESS; it is the base for the duration,
     * remaining-time and maxConfidenceTs computations.
     */
    private var actionStartTime = 0L
    /**
     * When null, PREPARING never produces PreparingTimeOut.
     */
    private val faceAlignmentTimeout = PureLiveLivenessSDK.config.faceAlignmentTimeout

    /**
     * Milliseconds from action start to the frame whose confidence last set a new best; reset()
     * sets it back to 0.
     */
    var maxConfidenceTs = 0L

    private var mode = Mode.PREPARING

    init {
        // Loads the rules on a fresh single-thread executor; shutdown() right after submit lets
        // that thread end once the task finishes, while the returned Future is still usable.
        fetchActionRulesTask = Executors.newSingleThreadExecutor().run {
            submit(Runnable {
                PodiumFilesHelper.getActionRules(context, action)
                    .also {
                        stagesContainer = it.stages
                        currentCaptureValues = it.captureValues

                        it.constants.forEach {
                            // Constant entries without a "name" are skipped.
                            val name = it.asJsonObject["name"]?.asString ?: return@forEach
                            val value = it.asJsonObject["value"]

                            // The "frame" constant is an object holding one width per camera; the
                            // key is chosen by useMainCamera.
                            if (name == "frame" && value.isJsonObject) {
                                val key = if (PureLiveLivenessSDK.config.useMainCamera) {
                                    "rear_camera"
                                } else "front_camera"

                                // For example, with the front camera and value {"front_camera":
                                // 0.7}, frameRelativeWidth becomes 0.7 and constants["frame"] =
                                // 0.7. If that key is missing or not a number, frameRelativeWidth
                                // is null and the constant falls back to 0.6.
                                value.asJsonObject[key].let { frameWidth ->
                                    frameRelativeWidth = if (frameWidth != null &&
                                        frameWidth.isJsonPrimitive &&
                                        frameWidth.asJsonPrimitive.isNumber
                                    ) {
                                        frameWidth.asJsonPrimitive.asFloat
                                    } else {
                                        null
                                    }

                                    constants[name] = frameRelativeWidth ?: 0.6f
                                }
                            } else {
                                // Other constants are stored only when numeric; any other value is
                                // dropped, so rules that reference it get no input for that name.
                                if (value?.isJsonPrimitive == true && value.asJsonPrimitive.isNumber) {
                                    constants[name] = value.asJsonPrimitive.asFloat
                                }
                            }
                        }

                        // Must run after currentCaptureValues is set: it creates the
                        // capturedValues keys, and inspectRules only updates keys that already
                        // exist.
                        resetCaptureValues()
                    }
            }).also { shutdown() }
        }
        // Blocks the constructing thread for up to 5 s. A loader exception is rethrown wrapped in
        // ExecutionException, and a slow load throws TimeoutException, so construction fails
        // either way.
        fetchActionRulesTask.get(5L, TimeUnit.SECONDS)

        // Run scoring using initialized detector using the same input
        scope.launch {
            // flatMapConcat handles frames one at a time in arrival order. Each frame is analyzed,
            // published raw, and only then passed to rule inspection along with the frame's
            // bitmap.
            input.receiveAsFlow().flatMapConcat { image ->
                flow { emit(runAnalysis(image)) }
                    .conflate()
                    .catch {
                        // Only failures from runAnalysis, the part upstream of catch, are turned
                        // into an empty map, which inspectRules reports as a Failure.
                        emit(emptyMap())
                    }
                    .onEach { result -> analysisOutput.emit(result) }
                    .flatMapConcat { analysisResult ->
                        inspectRules(analysisResult, image.bitmap)
                    }
            }.collect {
                // Suspends while subscribers consume the result; frames arriving meanwhile
                // collapse into the one channel slot.
                output.emit(it)
            }
        }
    }

    companion object {
        /**
         * Analyzer output name whose float value runAnalysis tracks as the best confidence.
         */
        const val KEY_CONFIDENCE = "confidence"
    }

    /**
     * Frame kept for one-shot results: set on START_CAPTURE for OneShot and on SAVE_LAST_FRAME,
     * returned through OneShotSuccess, and recycled by cancel().
     */
    private var savedFrameBitmap: Bitmap? = null

    /**
     * Indicates whether [PureLiveAction] is in process, not-started, or already completed.
     */
    enum class Mode {
        /**
         * Initial mode.
         */
        PREPARING,

        /**
         * Set once the start stage reports [PodiumCallback.START_CAPTURE].
         */
        STARTED,

        /**
         * Set once the gesture stage reports [PodiumCallback.GESTURE_SUCCESS].
         */
        SUCCESS,
    }

    /**
     * Selects which of the three stages in stagesContainer getCurrentStage returns.
     */
    enum class StageType {
        START,
        RESET,
        GESTURE
    }

    /**
     * A repeated mode is ignored only while the preparing clock runs. So a second reset() keeps
     * the first preparing start time, but re-entering STARTED (preparingStartTime is 0 there)
     * restarts actionStartTime.
     */
    private fun setMode(value: Mode) {
        if (value == mode && preparingStartTime != 0L) {
            return
        }

        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "${javaClass.simpleName}: mode changed to: $value")

        // PREPARING starts the preparing clock and clears the action clock, and STARTED does the
        // reverse. SUCCESS keeps actionStartTime so the remaining-time check still measures from
        // the action's start.
        val (preparingStartTimeValue, actionStartTimeValue) = when (value) {
            Mode.PREPARING -> System.currentTimeMillis() to 0L
            Mode.STARTED -> 0L to System.currentTimeMillis()
            Mode.SUCCESS -> 0L to actionStartTime
        }
        preparingStartTime = preparingStartTimeValue
        actionStartTime = actionStartTimeValue
        mode = value
    }

    /**
     * Runs the analyzer on a frame and tracks the best confidence once the action has started.
     *
     * @param tfImage frame to analyze
     * @return analyzer outputs keyed by name
     */
    private fun runAnalysis(
        tfImage: TensorImage
    ): Map<String, AnalysisOutput?> {
        // Map from output name to value; entries may be null or of different output kinds.
        val analysisOutput = podiumAnalyzer.analyzeData(tfImage)

        val currentConfidence = analysisOutput[KEY_CONFIDENCE] as? AnalysisOutput.FloatOutput

        // A confidence counts only if it beats both the previous best and 0.5, and only outside
        // PREPARING. Example: with the action started at 1000 and confidences 0.4, 0.7, 0.6 at
        // 1200, 1300 and 1400, only 0.7 counts, so maxConfidenceTs = 300. This runs before rule
        // inspection, so the frame that triggers START_CAPTURE is still judged as PREPARING.
        if (currentConfidence != null &&
            currentConfidence.data > lastBestScore &&
            currentConfidence.data > bestScoreThreshold
        ) {
            if (mode != Mode.PREPARING) {
                lastBestScore = currentConfidence.data
                maxConfidenceTs = System.currentTimeMillis() - actionStartTime
            }
        }
        return analysisOutput
    }

    /**
     * Because the channel drops the oldest frame, the send never waits and the Job ends as soon as
     * the frame is queued. After cancel() the scope is cancelled, so the launched body does not
     * run.
     */
    fun submitImage(tfImage: TensorImage): Job = scope.launch {
        input.send(tfImage)
    }

    /**
     * @param analysisResult collected from TF Lite
     * @param bitmap used to convert [Mode.STARTED] state to [AnalysisResult.OneShotSuccess]
     */
    private fun inspectRules(analysisResult: Map<String, AnalysisOutput?>, bitmap: Bitmap): Flow<AnalysisResult> = flow {
        // Execution continues after this, so an empty analysis yields Failure followed by a second
        // result from evaluating the rules with no inputs.
        if (analysisResult.isEmpty()) {
            emit(AnalysisResult.Failure(IllegalStateException("Analysis failure")))
        }

        // Only keys whose output is a FloatOutput in this frame are updated and included. Keys
        // with a missing or non-float output keep their old window and are absent from
        // updatedCaptureValues, so rules reading them get no input.
        val updatedCaptureValues = capturedValues
            .mapNotNull { (value, currentValues) ->
                // Update value and save relevant field to the second location in pair
                val analysisValue = analysisResult[value.output]
                val transformation = value.transformation.firstOrNull()

                when (analysisValue) {
                    is AnalysisOutput.FloatOutput -> {
                        value to when (transformation) {
                            // MIN/MAX keep a single running extreme. Example: MAX with stored
                            // [0.3] and new 0.5 gives 0.5, and the window becomes [0.5].
                            Transformation.MIN, Transformation.MAX -> {
                                val newValue = if (currentValues.isEmpty()) {
                                    analysisValue.data
                                } else {
                                    transformation
                                        .apply.invoke(currentValues + analysisValue.data)
                                        .toFloat()
                                }

                                newValue to floatArrayOf(newValue)
                            }
                            // collect `length` values then calculate transformation
                            Transformation.MEAN, Transformation.WEIGHTED_MEAN, Transformation.MEAN_STRONG -> {
                                val newCurrentValues =
                                    (currentValues.takeLast(value.length - 1) + analysisValue.data)
                                        .toFloatArray()

                                // The pair holds the current value and the window to store back.
                                transformation.apply.invoke(newCurrentValues).toFloat() to newCurrentValues
                            }
                            else -> (currentValues.firstOrNull() ?: 0f) to currentValues
                        }
                    }
                    else -> null
                }
            }
            .onEach { (value, currentValue) ->
                capturedValues[value] = currentValue.second
            }
            .map { (value, currentValue) -> value to currentValue.first }
            .toMap()

        // PREPARING checks the START stage. STARTED and SUCCESS check the RESET stage first, and
        // the GESTURE stage runs only while STARTED.
        val result: AnalysisResult = when (mode) {
            Mode.PREPARING -> {
                val actions: Pair<PodiumCallback?, Rule?> =
                    inspectRulesForStage(StageType.START, analysisResult, updatedCaptureValues)

                val podiumCallback = actions.first

                // Any outcome other than START_CAPTURE is journaled as a recommendation, which is
                // written only when its message key changes.
                if (podiumCallback != PodiumCallback.START_CAPTURE) {
                    logFacePositionRecommendation(actions.second, analysisResult, updatedCaptureValues)
                }

                when {
                    // Order sets priority: the preparing timeout beats flare, flare beats no-face,
                    // no-face beats start, and rule hints come last.
                    faceAlignmentTimeout != null &&
                            preparingStartTime > 0 &&
                            System.currentTimeMillis() - preparingStartTime > faceAlignmentTimeout -> {
                        AnalysisResult.PreparingTimeOut
                    }
                    podiumCallback == PodiumCallback.FLARE_IF_NO_FACE_AND_DARK -> {
                        AnalysisResult.Flare
                    }
                    podiumCallback == PodiumCallback.DELETE_IF_NO_FACE -> {
                        AnalysisResult.NoFace
                    }
                    // Entering STARTED stamps actionStartTime, which starts the action duration.
                    podiumCallback == PodiumCallback.START_CAPTURE -> {
                        setMode(Mode.STARTED)
                        if (action == PureLiveAction.OneShot) {
                            // Keep the frame the capture started on
                            savedFrameBitmap = bitmap
                        }
                        AnalysisResult.StartCapture
                    }
                    else -> {
                        // The hint comes from the rule reported for an OR stage; an AND stage
                        // reports no rule, so this gives NoAction.
                        actions.second?.getHintOutput() ?: AnalysisResult.NoAction
                    }
                }
            }
            else -> {
                val actionList: Pair<PodiumCallback?, Rule?> =
                    inspectRulesForStage(StageType.RESET, analysisResult, updatedCaptureValues)

                val rule = actionList.second
                val podiumCallback = actionList.first

                // For DELETE_IF_NO_FACE and RESTART, inspectRulesForStage has already called
                // reset(), so the mode is PREPARING by the time Restart is emitted. FLARE does not
                // reset.
                when (podiumCallback) {
                    // High priority to catch the maximum face constraints
                    PodiumCallback.FLARE_IF_NO_FACE_AND_DARK -> {
                        AnalysisResult.Flare
                    }
                    // Always controlling the FACE existence
                    PodiumCallback.DELETE_IF_NO_FACE,
                    PodiumCallback.RESTART,
                        -> {
                        logRestartAction(action, rule, analysisResult, updatedCaptureValues)
                        AnalysisResult.Restart(rule)
                    }
                    // Gives NoAction when no frame has been saved.
                    PodiumCallback.RETURN_LAST_FRAME -> {
                        when (val frame = savedFrameBitmap) {
                            null -> AnalysisResult.NoAction
                            else -> AnalysisResult.OneShotSuccess(frame)
                        }
                    }
                    // Success mode when user has reached the required position and waiting to stabilize
                    else -> {
                        // Example: actionStartTime 10000, actionDuration 5000 and timeToEndTarget
                        // 1000. At 14200 timeLeft is 800, giving Success; at 13500 timeLeft is
                        // 1500, giving NoAction.
                        if (mode == Mode.SUCCESS) {
                            // Wait for the action to complete till the end to deduce `success`
                            val timeLeft = actionStartTime + actionDuration - System.currentTimeMillis()
                            val isActionCompleted = timeLeft < action.timeToEndTarget
                            if (isActionCompleted) AnalysisResult.Success else AnalysisResult.NoAction
                        } else {
                            // Passing through usual processing steps for action
                            val actionDurationExpired =
                                System.currentTimeMillis() - actionStartTime > actionDuration

                            // Run gesture detection rules
                            val actionList = inspectRulesForStage(StageType.GESTURE, analysisResult, updatedCaptureValues)

                            when (actionList.first) {
                                // Overwrites any earlier saved frame with this one.
                                PodiumCallback.SAVE_LAST_FRAME -> {
                                    savedFrameBitmap = bitmap
                                AnalysisResult.NoAction
                                }
                                PodiumCallback.IF_TIME_LIMIT_RETURN_SAVED_FRAME -> {
                                    if (actionDurationExpired) {
                                        when (val frame = savedFrameBitmap) {
                                            null -> AnalysisResult.NoAction
                                            else -> AnalysisResult.OneShotSuccess(frame)
                                        }
                                    } else {
                                        AnalysisResult.NoAction
                                    }
                                }
                                // For Scan, a passed gesture gives NoAction until the duration
                                // expires. After expiry, a frame that passes the gesture ends the
                                // action.
                                PodiumCallback.GESTURE_SUCCESS -> {
                                    // Distinguish between scan and other gestures
                                    if (action == PureLiveAction.Scan && !actionDurationExpired) {
                                        // Scan continues until the action duration expires
                                        AnalysisResult.NoAction
                                    } else {
                                        // OneShot returns this frame's bitmap directly without
                                        // touching savedFrameBitmap. Other actions enter SUCCESS
                                        // and then wait for timeToEndTarget in the branch above.
                                        logGestureSuccess(action, analysisResult, updatedCaptureValues)
                                        setMode(Mode.SUCCESS)
                                        if (action == PureLiveAction.OneShot) {
                                            AnalysisResult.OneShotSuccess(bitmap)
                                        } else {
                                            // Rule success. Should wait until action.timeToEndTarget
                                            AnalysisResult.GestureSuccess
                                        }
                                    }
                                }
                                else -> if (actionDurationExpired) {
                                    AnalysisResult.ActionTimeOut
                                } else {
                                    AnalysisResult.NoAction
                                }
                            }
                        }
                    }
                }
            }
        }

        // At most one result here per frame.
        emit(result)
    }

    /**
     * Starts null, so the first call always logs, since null never equals the stored empty-key
     * form.
     */
    private var lastFacePositionRecommendationKey: String? = null
    
    // Face Position Recommendation
    private fun logFacePositionRecommendation(
        rule: Rule?,
        analysisResult: Map<String, AnalysisOutput?>,
        captureValues: Map<CaptureValue, Float>
    ) {
        // Logs a recommendation only when the message key changes; null and empty keys are treated
        // alike, and a null key is stored as empty.
        if (lastFacePositionRecommendationKey == rule?.message_key.orEmpty()) {
            return
        }

        // The journal message is the raw message_key, which may be null even though the stored
        // comparison key is empty.
        PureLiveLogger.logJournal(
            event = JournalEntry.Event.ACTION_FACE_POSITION_RECOMMENDATION,
            context = JournalEntry.Context(
                message = rule?.message_key,
                analysisOutput = getAnalysisOutputForJournal(
                    analysisResult = analysisResult,
                    capturedValues = captureValues
                ),
            )
        )

        lastFacePositionRecommendationKey = rule?.message_key.orEmpty()
    }

    // Journal entry
    private fun logGestureSuccess(
        action: PureLiveAction,
        analysisResult: Map<String, AnalysisOutput?>,
        captureValues: Map<CaptureValue, Float>
    ) {
        // Journals the gesture finish with the analysis and captured values of the frame that
        // completed it.
        PureLiveLogger.logJournal(
            event = JournalEntry.Event.ACTION_FINISH,
            context = JournalEntry.Context(
                actionType = action.name,
                analysisOutput = getAnalysisOutputForJournal(
                    analysisResult = analysisResult,
                    capturedValues = captureValues
                ),
            )
        )
    }

    /**
     * Raw outputs come first, then captured values keyed by their output name, so in toMap a
     * captured value replaces a raw output of the same name. Example: raw "yaw" = 12 and a
     * captured mean of yaw = 10 give "yaw" → 10. Other output kinds keep their key with a null
     * value.
     */
    private fun getAnalysisOutputForJournal(
        analysisResult: Map<String, AnalysisOutput?>,
        capturedValues: Map<CaptureValue, Float>
    ): Map<String, Any?> {
        return (analysisResult.entries + capturedValues.mapKeys { it.key.output }.entries)
            .mapNotNull { (key, value) ->
                key to when (value) {
                    is Float -> value
                    is AnalysisOutput.FloatOutput -> value.data
                    is AnalysisOutput.IntOutput -> value.data
                    is AnalysisOutput.BoundingBox -> RectF(Rect(value.x1, value.y1, value.x2, value.y2))
                    // Doesn't supports nested objects
                    else -> null
                }
            }
            .toMap()
    }

    /**
     * Evaluates the rules of the given stage and picks the callback to act on.
     *
     * @return the chosen callback and, for an OR stage, the first passed rule
     */
    internal open fun inspectRulesForStage(
        stageType: StageType,
        analysisResult: Map<String, AnalysisOutput?>,
        updatedCaptureValues: Map<CaptureValue, Float>,
    ): Pair<PodiumCallback?, Rule?> {
        // Needs stagesContainer, which the constructor has already loaded.
        val stage = getCurrentStage(stageType)
        
        // Every rule of the stage is evaluated, with no short-circuit, because the callback choice
        // below looks up specific rules by message key.
        val results: List<Pair<Rule, Boolean>> = stage.rules.map { rule ->
            inspectRule(
                rule = rule,
                analysisResult = analysisResult,
                capturedValues = updatedCaptureValues
            )
        }

        val actionRule = when (stage.operation) {
            // OR reports the first passed rule, which may be that rule's passing sub-rule,
            // together with the positive callbacks.
            UnionOperator.OR -> {
                val rule: Pair<Rule, Boolean>? = results.firstOrNull { rule -> rule.second }

                if (rule != null) {
                    stage.actions.positive to rule.first
                } else {
                    stage.actions.negative to null
                }
            }
            // AND is positive only if every rule passed, and it never reports a rule.
            UnionOperator.AND -> {
                if (results.any { rule -> rule.second.not() }) {
                    stage.actions.negative to null
                } else {
                    stage.actions.positive to null
                }
            }
        }
        // Picks one callback from the chosen list by fixed priority. FLARE and DELETE count only
        // if a reported rule with message key "no_face_and_dark" or "no_face" passed, then
        // RESTART, then START_CAPTURE, otherwise the first entry, or null for an empty list.
        // Example: [DELETE_IF_NO_FACE, RESTART] with "no_face" failing gives RESTART.
        val positiveAction = actionRule.first.let { podiumCallbacks ->
            when {
                podiumCallbacks.any { it == PodiumCallback.FLARE_IF_NO_FACE_AND_DARK } &&
                        results.firstOrNull { it.first.message_key == "no_face_and_dark" }?.second == true -> {
                    PodiumCallback.FLARE_IF_NO_FACE_AND_DARK
                }
                podiumCallbacks.any { it == PodiumCallback.DELETE_IF_NO_FACE } &&
                        results.firstOrNull { it.first.message_key == "no_face" }?.second == true -> {
                    PodiumCallback.DELETE_IF_NO_FACE
                }
                podiumCallbacks.any { it == PodiumCallback.RESTART } -> {
                    PodiumCallback.RESTART
                }
                podiumCallbacks.any { it == PodiumCallback.START_CAPTURE } -> {
                    PodiumCallback.START_CAPTURE
                }
                else -> podiumCallbacks.firstOrNull()
            }
        }

        // Should reset this item
        if (positiveAction in listOf(PodiumCallback.DELETE_IF_NO_FACE, PodiumCallback.RESTART)) {
            // Resets mode and captured windows as a side effect, before the caller acts on the
            // callback.
            reset()
        }

        return positiveAction to actionRule.second
    }

    /**
     * Evaluates [rule] against the analysis output, captured values and constants.
     *
     * @param rule [Rule] current rule used for analysis
     * @param analysisResult get features from ml model for given [rule]
     * @param capturedValues features captured before image processing
     *
     * @return [Pair] of the reported rule and whether [rule] has passed
     */
    private fun inspectRule(
        rule: Rule,
        analysisResult: Map<String, AnalysisOutput?>,
        capturedValues: Map<CaptureValue, Float>,
    ): Pair<Rule, Boolean> {
        // Resolves each name in rule.output to a float. Unresolvable names, null outputs and
        // non-numeric outputs are dropped, so the array can be shorter than rule.output.
        val inputValues = rule.output.mapNotNull {
            when {
                it in analysisResult -> {
                    analysisResult[it] ?: return@mapNotNull null

                    when (val output = analysisResult[it]) {
                        is AnalysisOutput.FloatOutput -> output.data
                        is AnalysisOutput.IntOutput -> output.data.toFloat()
                        else -> null
                    }
                }
                else -> {
                    // Names absent from the analysis are read through the "captured",
                    // "transformed" and "constant" forms.
                    val capturedKey = fetchNamedBracesValue("captured", it)
                    // Rule with transformation in it
                    val transformedKey = fetchNamedBracesValue("transformed", it)
                    val constantKey = fetchNamedBracesValue("constant", it)

                    when {
                        // A constant key takes priority; an unknown constant gives null and is
                        // dropped.
                        constantKey != null -> constants[constantKey]
                        // A captured input needs both the captured and the transformed key.
                        transformedKey.isNullOrEmpty() || capturedKey.isNullOrEmpty() -> {
                            null
                        }
                        // Fetch captured inputs
                        else -> {
                            // Returns the window-derived value of the first captured key whose
                            // output matches and whose single transformation key equals the
                            // requested one.
                            capturedValues
                                .let { all ->
                                    all.toList().filter {
                                        it.first.output == capturedKey
                                    }
                                        .let { matches ->
                                            all.toList().firstOrNull {
                                                it.first.output == capturedKey &&
                                                        // Validate needed transformation
                                                        it.first.transformation.firstOrNull()?.key ==
                                                        transformedKey
                                            }
                                        }
                                }
                                ?.let { it.second }
                        }
                    }
                }
            }
        }.toFloatArray()

        // Preprocess by applying Transformation
        val processed = runCatching {
            // No transformation, or one that throws, yields 0, which the operator then compares
            // against the threshold.
            rule.transformation.firstOrNull()?.apply?.invoke(inputValues) ?: 0f
        }.getOrDefault(0f)

        // Define whether first condition has passed
        val passRule = rule.operator?.validate?.invoke(
            /* input      = */ processed,
            /* compareTo  = */ rule.threshold,
        ) ?: false

        // A passed rule with sub-rules reports its first passed sub-rule
        val computedRule = when {
            // Sub-rules are checked only when the parent passed. The first passing sub-rule,
            // possibly refined by its own sub-rules, is reported, while the pass flag stays the
            // parent's.
            passRule && !rule.sub_rules.isNullOrEmpty() -> {
                val subComputedRule = rule.sub_rules.map { subRule ->
                    inspectRule(
                        rule = subRule,
                        analysisResult = analysisResult,
                        capturedValues = capturedValues,
                    )
                }.firstOrNull {
                    it.second
                }

                when {
                    subComputedRule != null -> subComputedRule.first
                    else -> rule
                }
            }
            else -> {
                rule
            }
        }

        // Callers match callbacks on the reported rule's message_key, which may belong to a
        // sub-rule.
        return computedRule to passRule
    }

    /**
     * Resets captured values and the best confidence, and returns to [Mode.PREPARING].
     */
    fun reset() {
        // Called from inspectRulesForStage on restart callbacks and from outside. It clears every
        // captured window so averages restart from fresh samples.
        resetCaptureValues()
        maxConfidenceTs = 0
        lastBestScore = -1f
        setMode(Mode.PREPARING)
    }

    /**
     * Maps each StageType to its stage in the loaded container.
     */
    private fun getCurrentStage(stageType: StageType): Stage = with(stagesContainer) {
        when (stageType) {
            StageType.START -> start
            StageType.RESET -> reset
            StageType.GESTURE -> gesture
        }
    }

    /**
     * Input size expected by the analyzer.
     */
    internal fun getInputSize(): Size = podiumAnalyzer.inputSize

    /**
     * Zero state for each of the captured values
     */
    protected fun resetCaptureValues() {
        // Expands each definition into one key per transformation, each with an empty window.
        // Example: output "yaw" with [MIN, MEAN] becomes two keys. Keys that already exist are
        // overwritten in place and keep their map order.
        currentCaptureValues.flatMap { value ->
            value.transformation.map { transformation ->
                value.copy(transformation = listOf(transformation))
            }
        }
        .forEach { value ->
            capturedValues[value] = floatArrayOf()
        }
    }

    // Action Restart entry
    private fun logRestartAction(
        action: PureLiveAction,
        resetRule: Rule?,
        analysisResult: Map<String, AnalysisOutput?>,
        captureValues: Map<CaptureValue, Float>
    ) {
        // Journals a restart with the rule that triggered it, if any.
        PureLiveLogger.logJournal(
            event = JournalEntry.Event.ACTION_RESTART,
            context = JournalEntry.Context(
                actionType = action.name,
                message = resetRule?.message_key,
                analysisOutput = getAnalysisOutputForJournal(
                    analysisResult = analysisResult,
                    capturedValues = captureValues,
                ),
            )
        )
    }

    /**
     * Cancelling the scope stops the frame pipeline and any pending submitImage jobs, so no
     * further results are emitted.
     */
    fun cancel() {
        scope.cancel()
        // Frees the saved frame's pixel memory, and clears the field so the recycled bitmap is not
        // returned later.
        savedFrameBitmap?.recycle()
        savedFrameBitmap = null
    }
}
