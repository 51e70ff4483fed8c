/*
 * A product colour that belongs to a business and store, recorded with a userId; every field
 * defaults to empty.
 */
package com.seldaro.core.feature.inventory.color.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductColor(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
