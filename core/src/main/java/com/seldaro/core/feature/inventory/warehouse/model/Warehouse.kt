/*
 * Warehouse named within a business and store; every field is nullable and defaults to null.
 */
package com.seldaro.core.feature.inventory.warehouse.model

import kotlinx.serialization.Serializable

@Serializable
data class Warehouse(
    val id: String? = null,
    val name: String? = null,
    val businessId: String? = null,
    val storeId: String? = null,
)
