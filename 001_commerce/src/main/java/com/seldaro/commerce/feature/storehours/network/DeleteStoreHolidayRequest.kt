/*
 * Serializable request body that pairs a holiday id with a businessId.
 */
package com.seldaro.commerce.feature.storehours.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteStoreHolidayRequest(val id: String, @SerialName("businessId") val businessId: String)
