package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

interface ITaxCalculationNetwork {
    /**
     * The result arrives through onResult, and the signature has no separate failure callback:
     * a failure arrives as null.
     */
    fun calculate(
        request: TaxCalculationRequest,
        onResult: (TaxCalculationResult?) -> Unit,
    )
}
