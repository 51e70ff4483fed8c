package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxCalculationResult
import kotlinx.serialization.Serializable

/**
 * The reply of the calculate endpoint; like [TaxConfigEnvelope], every field has a default.
 */
@Serializable
data class TaxCalculationEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: TaxCalculationResult? = null,
)
