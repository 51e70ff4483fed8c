/*
 * Sales rate of one product for a business as units per day; every field is nullable.
 */
package com.seldaro.core.feature.inventory.velocity.model

import kotlinx.serialization.Serializable

@Serializable
data class InventoryVelocity(
    val id: String? = null,
    val businessId: String? = null,
    val productId: String? = null,
    val unitsPerDay: Double? = null,
)
