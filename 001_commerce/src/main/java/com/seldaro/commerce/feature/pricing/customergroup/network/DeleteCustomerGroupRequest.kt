/*
 * Serializable pair of a customer group id and businessId, encoded under those key names.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteCustomerGroupRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String
)
