/*
 * Request bodies for reading, creating and updating a store's tax settings. The create request
 * mirrors TaxConfig without its id.
 */
package com.seldaro.core.feature.tax.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTaxConfigRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class CreateTaxConfigRequest(
    val businessId: String = "",
    val storeId: String = "",
    val taxName: String = "GST",
    val defaultRate: Double = 0.0,
    val pricesIncludeTax: Boolean = false,
    val isEnabled: Boolean = true,
)

/**
 * Nullable fields default to null; businessId travels beside the config id, and storeId is absent.
 */
@Serializable
data class UpdateTaxConfigRequest(
    val id: String = "",
    val businessId: String = "",
    val taxName: String? = null,
    val defaultRate: Double? = null,
    val pricesIncludeTax: Boolean? = null,
    val isEnabled: Boolean? = null,
)
