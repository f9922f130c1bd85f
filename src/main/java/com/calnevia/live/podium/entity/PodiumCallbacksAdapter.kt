/*
 * Gson adapter that reads a JSON array of strings into PodiumCallback values, passing each string
 * to fetchNamedBracesValue with the name "callback" and matching the result against the enum keys.
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.calnevia.live.utils.fetchNamedBracesValue

class PodiumCallbacksAdapter : TypeAdapter<List<PodiumCallback>>() {
    override fun read(reader: JsonReader): List<PodiumCallback> {
        // Strings are pulled lazily until hasNext is false; any that yield no value or match no
        // key are dropped, and endArray runs only after toList has consumed the whole sequence, so
        // an empty array gives an empty list.
        return reader.beginArray()
            .run { generateSequence { if(reader.hasNext()) reader.nextString() else null } }
            .mapNotNull { fetchNamedBracesValue("callback", it) }
            .mapNotNull { callbackKey ->  PodiumCallback.values().firstOrNull { it.key == callbackKey } }
            .toList()
            .also { reader.endArray() }
    }

    override fun write(out: JsonWriter?, value: List<PodiumCallback>?) {
    }
}
