package com.dordator.americandogs.core.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Turns a backend error body into the text a person reads. */
object ApiErrors {
    /**
     * The body's "message" when it is JSON `{"error": …, "message": …}`; the raw body when it
     * carries a "missing" list (the walker application reads that list out of the message);
     * null for blank or non-JSON text, so the original exception travels on.
     */
    fun friendly(raw: String): String? {
        if (raw.isBlank()) return null
        // Checked before any parsing, so the caller gets the whole body and reads the missing list
        // from it.
        if (raw.contains("\"missing\"")) return raw
        val obj = runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null
        // A missing, null or blank message gives null, the same as a non-object body.
        return obj["message"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
