/*
 * A shipment's tracking record for an order, with its timeline of events.
 */
package com.seldaro.core.feature.delivery.model

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryTracking(
    val id: String? = null,
    val orderId: String = "",
    val trackingNumber: String = "",
    val status: String = "",
    val timeline: List<DeliveryEvent> = emptyList(),
)

/**
 * isCurrent marks the event the delivery is at now.
 */
@Serializable
data class DeliveryEvent(
    val status: String = "",
    val isCurrent: Boolean = false,
)
