/*
 * Read-only exchange for velocity figures, scoped by businessId only, with a nullable list of
 * InventoryVelocity as payload.
 */
package com.seldaro.core.feature.inventory.velocity.network

import com.seldaro.core.feature.inventory.velocity.model.InventoryVelocity
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInventoryVelocityRequest(val businessId: String = "")

@Serializable
data class RetrieveInventoryVelocityResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<InventoryVelocity>? = null,
)
