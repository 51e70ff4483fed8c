/*
 * Declares a callback-based contract for delivery tracking lookups, by order or by tracking
 * number, with each result passed to onResult as a nullable value.
 */
package com.seldaro.commerce.feature.delivery.network

import com.seldaro.core.feature.delivery.network.DeliveryTrackingListResponse
import com.seldaro.core.feature.delivery.network.DeliveryTrackingResponse
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest

interface IDeliveryTrackingNetwork {
    fun trackByOrder(
        request: TrackByOrderRequest,
        onResult: (DeliveryTrackingResponse?) -> Unit
    )

    /**
     * Takes the same order request as trackByOrder but yields a list response.
     */
    fun listByOrder(
        request: TrackByOrderRequest,
        onResult: (DeliveryTrackingListResponse?) -> Unit
    )

    fun trackByNumber(
        request: TrackByNumberRequest,
        onResult: (DeliveryTrackingResponse?) -> Unit
    )
}
