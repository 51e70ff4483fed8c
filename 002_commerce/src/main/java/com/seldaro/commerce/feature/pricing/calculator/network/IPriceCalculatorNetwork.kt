package com.seldaro.commerce.feature.pricing.calculator.network

import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.model.PriceCalculationResponse

/**
 * The result arrives through onResult, not a return value; null stands for any failure.
 */
interface IPriceCalculatorNetwork {
    fun calculatePrice(request: PriceCalculationRequest, onResult: (PriceCalculationResponse?) -> Unit)
}
