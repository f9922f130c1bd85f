/*
 * Reads a JSON array of key strings into Transformation values with Gson, and writing emits
 * nothing.
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TransformationsAdapter : TypeAdapter<List<Transformation>>() {
    override fun write(out: JsonWriter?, value: List<Transformation>?) {}
    // Unknown keys in the array are skipped
    override fun read(reader: JsonReader): List<Transformation> = reader.run {
        beginArray()
        // Pulls strings until the array has no more elements, so every element must be a string;
        // endArray runs only after the list is built.
        generateSequence { if (hasNext()) nextString() else null }
            .mapNotNull { str -> Transformation.values().firstOrNull { it.key == str } }
            .toList()
            .also { endArray() }
    }
}
