package com.seldaro.commerce.feature.platform

import com.seldaro.commerce.TestStart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Stores [json] on the stand-in under [resource] (input for read-only features). */
fun seed(resource: String, json: String) =
    TestStart.ensure().create(resource, Json.parseToJsonElement(json) as JsonObject)
