package com.calnevia.live.core

import android.content.Context
import android.util.Base64
import com.calnevia.live.analysis.AnalysisRequest
import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.exceptions.LicenseException
import com.calnevia.live.exceptions.NoAnalysisException
import com.calnevia.live.exceptions.NoMediaInAnalysisException
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.logging.PureLiveLogging
import com.calnevia.live.security.LicenseSource
import com.calnevia.live.security.model.LicensePayload
import com.calnevia.live.system.FileHelper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PureLiveLivenessSDKTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // The SDK keeps the first application it is given; each test has its own.
        CoreInternal.applicationContext = null
    }

    private fun licenceFile(name: String, expires: Long, appIds: List<String>) = File(context.filesDir, name).apply {
        val payload = """{"expires":$expires,"features":{"watermark":false,"liveness":true,""" +
            """"on-device-liveness":true,"version-on-screen":true},"app_ids":[${appIds.joinToString { "\"$it\"" }}]}"""
        val encoded = Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
        writeText("""{"payload_b64":"$encoded","signature":"c2lnbmF0dXJl","enc_public_key":"a2V5"}""")
    }

    /** Inits the SDK, which refuses every licence here; gives the reason the listener got. */
    private fun init(vararg sources: LicenseSource): String? {
        var error: PureLiveException? = null
        val payload = PureLiveLivenessSDK.init(context, sources.toList(), statusListener<LicensePayload>({}, { error = it }))
        assertNull(payload)
        return error?.message
    }

    @Test
    fun initRefusesLicencesThatNoCheckAcceptsAndStartIntentThenThrows() {
        val future = System.currentTimeMillis() / 1000 + 3600
        val wellFormed = licenceFile("well-formed.json", future, listOf(context.packageName))
        val error = init(LicenseSource.LicenseFilePath(wellFormed.path))

        assertEquals("License error. Cannot parse license at ${wellFormed.path}, invalid format", error)
        val thrown = assertThrows(LicenseException::class.java) { PureLiveLivenessSDK.createStartIntent(listOf(PureLiveAction.Smile)) }
        assertTrue(thrown.message!!.contains("invalid format"))
    }

    @Test
    fun initTriesFilesBeforeAssetsAndGivesEachReason() {
        val missing = File(context.filesDir, "missing.json")
        val expired = licenceFile("expired.json", 1_000_000L, listOf(context.packageName))
        val otherApp = licenceFile("other-app.json", System.currentTimeMillis() / 1000 + 3600, listOf("other.app"))
        val error = init(
            LicenseSource.LicenseAssetId(0),
            LicenseSource.LicenseFilePath(missing.path),
            LicenseSource.LicenseFilePath(expired.path),
            LicenseSource.LicenseFilePath(otherApp.path)
        )!!

        val reasons = listOf(
            "License error. License at ${missing.path} not found",
            "is later than license expiration date",
            "License error. Bundle ${context.packageName} is not in the list allowed by license (other.app)",
            "License error. License not found"
        ).map { error.indexOf(it) }
        assertTrue(error, reasons.all { it >= 0 } && reasons == reasons.sorted())
        assertEquals("App must have a license", init())
    }

    @Test
    fun abFlagsAreStoredAndReadBackByKey() {
        init(LicenseSource.LicenseAssetId(0))
        PureLiveLivenessSDK.config.updateABFlags(ABFlags(logLevel = "debug", sendBestShot = true, shortActionDuration = 3000))

        assertEquals("true", PureLiveLivenessSDK.getABConfigForKey("send_best_shot"))
        assertEquals("\"debug\"", PureLiveLivenessSDK.getABConfigForKey("log_level"))
        assertNull(PureLiveLivenessSDK.getABConfigForKey("podium_rules"))
        assertTrue(PureLiveLivenessSDK.config.sendBestShot)
        assertEquals(3000, PureLiveLivenessSDK.config.shortActionDuration)
    }

    @Test
    fun logReachesTheFileAndTheJournalByLevel() {
        init(LicenseSource.LicenseAssetId(0))
        val journal = CopyOnWriteArrayList<String>()
        PureLiveLivenessSDK.config.logging = PureLiveLogging(allowFileLogging = true, journalObserver = { journal += it })
        PureLiveLivenessSDK.config.updateABFlags(ABFlags(logLevel = "info"))

        PureLiveLivenessSDK.log("test", "first message")
        assertTrue("log events are below INFO", journal.none { it.contains("first message") })
        PureLiveLivenessSDK.config.updateABFlags(ABFlags(logLevel = "debug"))
        PureLiveLivenessSDK.log("test", "second message")
        assertTrue(journal.any { it.startsWith("Log") && it.contains("second message") })

        waitFor { PureLiveLogger.readLog().contains("second message") }
        assertTrue(PureLiveLogger.readLog().contains("test: [Thread["))
        PureLiveLogger.clearLog()
        assertEquals("", PureLiveLogger.readLog())
    }

    @Test
    fun builderRefusesAnAnalysisWithoutMediaAndARequestWithoutAnalyses() {
        assertThrows(NoMediaInAnalysisException::class.java) {
            AnalysisRequest.Builder().addAnalysis(Analysis(Analysis.Type.LIVENESS, Analysis.Mode.ON_DEVICE, emptyList()))
        }
        assertThrows(NoAnalysisException::class.java) { AnalysisRequest.Builder().build() }
    }

    @Test
    fun clearActionVideosEmptiesTheMediaFolder() {
        assertThrows(RuntimeException::class.java) { PureLiveLivenessSDK.clearActionVideos() }
        init(LicenseSource.LicenseAssetId(0))
        val video = FileHelper.initFile(context, "action.mp4").apply { writeText("frames") }

        PureLiveLivenessSDK.clearActionVideos()

        assertFalse(video.exists())
        assertFalse(video.parentFile!!.exists())
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }
}
