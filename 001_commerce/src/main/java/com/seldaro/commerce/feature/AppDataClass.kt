package com.seldaro.commerce.feature

import com.seldaro.core.network.AppJson

import kotlinx.serialization.json.Json

/**
 * The JSON decoder used by this module; it is the shared [AppJson] instance.
 */
val jsonDecoder: Json = AppJson.json
