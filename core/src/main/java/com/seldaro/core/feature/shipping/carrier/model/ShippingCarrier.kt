/*
 * Serializable shipping records: a carrier, a label for one fulfillment and a shipment's tracking
 * history as a list of events. Most fields are nullable, so absent keys decode as null; only
 * isActive, weightKg and events have non-null defaults.
 */
package com.seldaro.core.feature.shipping.carrier.model

import kotlinx.serialization.Serializable

/**
 * isActive defaults to true, so a carrier decoded without it counts as active.
 */
@Serializable
data class ShippingCarrier(
    val id: String? = null,
    val businessId: String? = null,
    val name: String? = null,
    val code: String? = null,
    val isActive: Boolean = true,
)

@Serializable
data class ShippingLabel(
    val id: String? = null,
    val businessId: String? = null,
    val fulfillmentId: String? = null,
    val carrierId: String? = null,
    val trackingNumber: String? = null,
    val weightKg: Double = 0.0,
    val status: String? = null,
)

@Serializable
data class TrackingEvent(
    val status: String? = null,
    val location: String? = null,
    val description: String? = null,
)

/**
 * events defaults to an empty list, so tracking without any events still decodes.
 */
@Serializable
data class ShipmentTracking(
    val id: String? = null,
    val businessId: String? = null,
    val trackingNumber: String? = null,
    val carrierId: String? = null,
    val status: String? = null,
    val events: List<TrackingEvent> = emptyList(),
)
