/*
 * Declares callback-based price tier operations: create, update and delete each report one tier or
 * null, while retrieve and findByProduct report a list.
 */
package com.seldaro.commerce.feature.pricing.tier.network

import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest

interface IPriceTierNetwork {
    fun create(request: CreatePriceTierRequest, onResult: (PriceTier?) -> Unit)
    fun update(request: UpdatePriceTierRequest, onResult: (PriceTier?) -> Unit)
    fun delete(id: String, onResult: (PriceTier?) -> Unit)
    /**
     * Both filters are nullable, so a caller may pass either, both or neither.
     */
    fun retrieve(productId: String?, priceRuleId: String?, onResult: (List<PriceTier>) -> Unit)
    fun findByProduct(productId: String, onResult: (List<PriceTier>) -> Unit)
}
