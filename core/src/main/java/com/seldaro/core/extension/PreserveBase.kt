package com.seldaro.core.extension

import com.seldaro.core.network.AppJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * An edited copy that keeps what the edit left unset: every field that is null or empty in this
 * copy takes the value of the same field in [base]. With no base, the copy is returned as it is.
 */
inline fun <reified T> T.preserveBase(base: T?): T {
    if (base == null) return this
    val serializer = serializer<T>()
    val edited = AppJson.json.encodeToJsonElement(serializer, this) as? JsonObject ?: return this
    val original = AppJson.json.encodeToJsonElement(serializer, base) as? JsonObject ?: return this
    val merged = JsonObject(original + edited.filterValues { v ->
        v !is JsonNull && !(v is JsonPrimitive && v.isString && v.content.isEmpty())
    })
    return AppJson.json.decodeFromJsonElement(serializer, merged)
}
