/*
 * Response wrapper around an optional TaxConfig payload; every field has a default, so decoding
 * still succeeds when a key is absent.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxConfig
import kotlinx.serialization.Serializable

@Serializable
data class TaxConfigEnvelope(
    val status: String = "",
    val message: String? = null,
    val payload: TaxConfig? = null,
)
