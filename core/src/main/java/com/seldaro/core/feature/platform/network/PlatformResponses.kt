/*
 * Responses for a list of platforms and for a single platform.
 */
package com.seldaro.core.feature.platform.network

import com.seldaro.core.feature.platform.model.Platform
import kotlinx.serialization.Serializable

/**
 * Unlike most list responses, the payload is non-null and defaults to an empty list.
 */
@Serializable
data class PlatformListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Platform> = emptyList(),
)

/**
 * The single payload is nullable.
 */
@Serializable
data class PlatformResponse(val status: String = "", val message: String = "", val payload: Platform? = null)
