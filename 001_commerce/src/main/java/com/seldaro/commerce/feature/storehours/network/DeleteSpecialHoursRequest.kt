/*
 * Serializable request body that pairs an entry id with a businessId.
 */
package com.seldaro.commerce.feature.storehours.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteSpecialHoursRequest(val id: String, @SerialName("businessId") val businessId: String)
