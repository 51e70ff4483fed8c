/*
 * Supplier contact for a business and store; only id is nullable, the rest default to empty
 * strings.
 */
package com.seldaro.core.feature.inventory.supplier.model

import kotlinx.serialization.Serializable

@Serializable
data class Supplier(
    val id: String? = null,
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val businessId: String = "",
    val storeId: String = "",
)
