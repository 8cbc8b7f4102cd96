/*
 * Gson adapter that reads loosely typed flags into a Boolean and always writes a plain JSON
 * boolean.
 */
package com.fenroLix.apijson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson adapter for primitive booleans: written as true/false, read from true/false, 1/0 or their
 * string forms ("true", "1").
 */
class BooleanSerializer : JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    /**
     * A null Boolean is written as false, never as JSON null.
     */
    override fun serialize(src: Boolean?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(src ?: false)

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Boolean {
        // JSON null, objects and arrays read as false instead of throwing.
        val primitive = json?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return false
        return when {
            primitive.isBoolean -> primitive.asBoolean
            // asInt truncates, so 0.5 reads as false while 2 or -1 read as true.
            primitive.isNumber -> primitive.asInt != 0
            else -> primitive.asString.equals("true", true) || primitive.asString == "1"
        }
    }
}
