/*
 * Bodies for tracking a delivery by order or by tracking number, answered with a single record or
 * a list.
 */
package com.seldaro.core.feature.delivery.network

import com.seldaro.core.feature.delivery.model.DeliveryTracking
import kotlinx.serialization.Serializable

@Serializable
data class TrackByOrderRequest(val orderId: String = "", val businessId: String = "")

/**
 * Unlike the order lookup, it carries no businessId; the tracking number alone names the delivery.
 */
@Serializable
data class TrackByNumberRequest(val trackingNumber: String = "")

@Serializable
data class DeliveryTrackingResponse(
    val status: String = "",
    val message: String = "",
    val payload: DeliveryTracking? = null,
)

@Serializable
data class DeliveryTrackingListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DeliveryTracking>? = null,
)
