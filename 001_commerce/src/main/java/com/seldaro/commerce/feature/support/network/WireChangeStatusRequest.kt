/*
 * Serializable request body pairing a status with a resolution; on decoding, either missing field
 * takes its default.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class WireChangeStatusRequest(val status: String = "", val resolution: String = "")
