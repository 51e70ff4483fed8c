/*
 * A barcode string linked to one product within a business and store; every field defaults to
 * empty.
 */
package com.seldaro.core.feature.inventory.barCode.model

import kotlinx.serialization.Serializable

@Serializable
data class BarCode(
    val id: String = "",
    val barcode: String = "",
    val productId: String = "",
    val businessId: String = "",
    val storeId: String = "",
)
