/*
 * Serializable body that carries a return policy id together with its business id.
 */
package com.seldaro.commerce.feature.returnpolicy.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteReturnPolicyRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String
)
