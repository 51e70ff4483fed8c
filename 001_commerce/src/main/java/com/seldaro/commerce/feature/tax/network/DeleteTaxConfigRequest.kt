/*
 * Serializable body holding a tax config id and its business id, written under the keys id and
 * businessId.
 */
package com.seldaro.commerce.feature.tax.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteTaxConfigRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String,
)
