/*
 * A brand that belongs to a business and store; id is nullable and updatedBy records a user.
 */
package com.seldaro.core.feature.inventory.brand.model

import kotlinx.serialization.Serializable

@Serializable
data class Brand(
    val id: String? = null,
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val updatedBy: String = "",
)
