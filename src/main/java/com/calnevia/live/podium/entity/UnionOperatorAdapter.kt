/*
 * Reads one JSON string into the UnionOperator whose key matches, returning null for unknown text
 * or a null reader; write emits nothing.
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class UnionOperatorAdapter : TypeAdapter<UnionOperator>() {
    override fun write(out: JsonWriter?, value: UnionOperator?) {}
    override fun read(reader: JsonReader?): UnionOperator? =
        reader?.nextString()?.let { text -> UnionOperator.values().firstOrNull { it.key == text } }
}
