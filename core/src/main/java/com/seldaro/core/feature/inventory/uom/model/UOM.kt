/*
 * Unit of measure scoped to a business, store and user; absent JSON fields decode as empty
 * strings.
 */
package com.seldaro.core.feature.inventory.uom.model

import kotlinx.serialization.Serializable

@Serializable
data class UOM(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
