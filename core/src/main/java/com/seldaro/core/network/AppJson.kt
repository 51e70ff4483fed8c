package com.seldaro.core.network

import kotlinx.serialization.json.Json

/** The shared JSON settings: unknown keys are ignored, so fuller or thinner replies still decode. */
object AppJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }
}
