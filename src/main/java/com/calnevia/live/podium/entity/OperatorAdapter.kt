/*
 * Gson adapter that turns a JSON string such as "<=" into the Operator whose key matches it.
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class OperatorAdapter : TypeAdapter<Operator>() {
    override fun write(out: JsonWriter?, value: Operator?) {
    }

    override fun read(reader: JsonReader?): Operator? {
        val key = reader?.nextString()
        // Returns null when the string matches no key, and also when the reader is null, since the
        // key is then null.
        return Operator.values().find { it.key == key }
    }
}
