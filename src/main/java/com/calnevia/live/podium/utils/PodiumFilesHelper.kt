/*
 * Keeps liveness rule JSON files in a private app directory, filling it from a bundled zip asset
 * or from a Base64 zip delivered through AB flags, and reads rules and model output descriptions
 * from it. getActionRules first checks with checkRules that the action's file and every file it
 * includes exist, unzipping the asset when they do not. unzipB64Rules replaces files only when the
 * incoming version string is greater than the one in version.json. All writes flatten zip paths
 * into one directory, so files with the same name overwrite each other.
 */
package com.calnevia.live.podium.utils

import android.content.Context
import android.util.Base64
import com.calnevia.live.core.PureLiveLivenessSDK
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.podium.entity.ActionRulesContainer
import com.calnevia.live.podium.entity.PodiumOutputInfo
import com.calnevia.live.podium.entity.Rule
import com.calnevia.live.utils.gson
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

internal object PodiumFilesHelper {

    private const val ASSET_PODIUM_RULES_FILE_NAME = "podium_rules.zip"
    private const val INTERNAL_DIRECTORY_NAME = "podium_rules"
    private const val VERSION_FILE_NAME = "version.json"
    private const val PODIUM_INFO_FILE_NAME = "podium.tflite.json"
    /**
     * Captures the value of an "include" field, quoted or not, made of word characters, plus, hash
     * and whitespace; checkRules applies it to raw text rather than parsed JSON.
     */
    private const val INCLUDE_RULE_PATTERN = "\"include\"\\s?+:\\s?+\"?([\\w+#\\s]+)\"?"
    private const val B64_PATTERN = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?\$"

    /**
     * Context.getDir creates the directory when it is absent, so callers can write into it without
     * checking.
     */
    private fun getInternalDirectory(context: Context) = context.getDir(INTERNAL_DIRECTORY_NAME, Context.MODE_PRIVATE)!!

    internal fun getPodiumOutputInfo(context: Context): Map<String, PodiumOutputInfo> {
        // The internal copy is preferred over the bundled asset unless it is missing or empty.
        val internalFile = File(getInternalDirectory(context), PODIUM_INFO_FILE_NAME).takeIf { it.exists() && it.length() > 0 }
        val json = internalFile?.readBytes() ?: context.assets.open(PODIUM_INFO_FILE_NAME).use { it.readBytes() }
        val gson = Gson()
        val jsonObject = gson.fromJson(String(json, Charsets.UTF_8), JsonObject::class.java)
        // Each top-level key of the JSON object becomes a map key, with its value deserialized as
        // PodiumOutputInfo.
        return jsonObject.keySet().associateWith { key -> gson.fromJson(jsonObject[key], PodiumOutputInfo::class.java) }
    }

    internal fun getActionRules(context: Context, action: PureLiveAction): ActionRulesContainer {
        if (checkRules(context, action).not()) {
            val stream = context.assets.open(ASSET_PODIUM_RULES_FILE_NAME)
            unzipRules(context, stream.use { it.readBytes() })
            // After the asset is unzipped over the internal directory, the recursive call runs
            // checkRules again before anything is parsed.
            return getActionRules(context, action)
        }

        // A rule with an "include" field is read from the referenced rules file instead
        val gson = GsonBuilder().registerTypeAdapter(Rule::class.java, JsonDeserializer<Rule> { json, _, _ ->
            json.asJsonObject["include"]
                ?.asString
                ?.let { gson.fromJson(File(getInternalDirectory(context), "$it.json").readText(), Rule::class.java) }
                ?: gson.fromJson(json, Rule::class.java)
        }).create()

        // Inside the adapter lambda, gson is the imported shared instance, because the local one
        // is still being defined, so included and inline rules are parsed without this adapter.
        return gson.fromJson(File(getInternalDirectory(context), "${action.rulesFileName}.json").readText(), ActionRulesContainer::class.java)
    }

    internal fun unzipB64Rules(podiumRules: ABFlags.PodiumRules): Result<Unit> {
        return runCatching {
            val version = podiumRules.version
            // Versions are compared as strings, lexicographically; with no readable version.json,
            // "0000" is used, so an incoming "0102" triggers an update.
            val currentVersion = getRulesVersion(CoreInternal.context) ?: "0000"
            if (version > currentVersion) {
                PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Updating podium rules from AB constants..")
                // A failed check throws inside runCatching, so it is logged and returned as a
                // failure instead of reaching the caller.
                require(B64_PATTERN.toRegex().matches(podiumRules.base64)) { "Field doesn't match a base64 format" }
                unzipRules(
                    CoreInternal.context,
                    Base64.decode(podiumRules.base64, Base64.NO_WRAP)
                )
            }
        }.onFailure { throwable ->
            PureLiveLogger.log(
                PureLiveLivenessSDK.LOG_TAG,
                "${throwable.message ?: ""}\n${throwable.stackTrace.joinToString("\n")}"
            )
        }
    }

    private fun unzipRules(context: Context, byteArray: ByteArray) {
        // Only entries whose names end in "json" are written, each under its last path segment, so
        // "a/x.json" and "b/x.json" both end up as x.json.
        ZipInputStream(ByteArrayInputStream(byteArray)).use { zipInputStream ->
            generateSequence { zipInputStream.nextEntry }.asSequence()
                .filter { it.name.endsWith("json") }
                .forEach { entry ->
                    val file = File(getInternalDirectory(context), entry.name.substringAfterLast("/"))
                    FileOutputStream(file).use { fout ->
                        fout.write(zipInputStream.readBytes())
                    }
                }
        }
    }

    // The rules file and every file it includes must be present
    private fun checkRules(context: Context, action: PureLiveAction): Boolean {
        val file = File(getInternalDirectory(context), "${action.rulesFileName}.json")
        if (file.exists().not()) return false
        // The sequence is lazy, and the forEach below returns false at the first included name
        // with no matching file.
        val include = INCLUDE_RULE_PATTERN.toRegex().findAll(file.readText()).map { it.groupValues[1] }
        include.forEach { val include = File(getInternalDirectory(context), "$it.json"); if (include.exists().not()) return false }

        return true
    }

    /**
     * Returns null if version.json is missing, is not a JSON object, or has no string "version"
     * field.
     */
    internal fun getRulesVersion(context: Context) = runCatching {
        JsonParser.parseString(File(getInternalDirectory(context), VERSION_FILE_NAME).readText()).asJsonObject["version"].asString
    }.getOrNull()
}
