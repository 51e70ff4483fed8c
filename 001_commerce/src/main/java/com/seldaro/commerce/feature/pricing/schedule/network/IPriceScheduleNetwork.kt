package com.seldaro.commerce.feature.pricing.schedule.network

import com.seldaro.core.feature.pricing.model.PriceSchedule
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest

/**
 * Each call hands its result to onResult instead of returning it; null stands for any failure.
 */
interface IPriceScheduleNetwork {
    fun create(request: CreatePriceScheduleRequest, onResult: (PriceSchedule?) -> Unit)
    fun update(request: UpdatePriceScheduleRequest, onResult: (PriceSchedule?) -> Unit)
    fun delete(id: String, productId: String, onResult: (PriceSchedule?) -> Unit)
    fun retrieve(request: RetrievePriceScheduleRequest, onResult: (PriceSchedule?) -> Unit)
}
