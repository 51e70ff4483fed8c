/*
 * Request and response bodies for carriers, labels and tracking. Every request carries businessId.
 * CarrierResponse and LabelResponse hold one record, their list variants hold a list that defaults
 * to empty, and ShipmentTrackingResponse holds the whole tracking record with its events.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShipmentTracking
import com.seldaro.core.feature.shipping.carrier.model.ShippingCarrier
import com.seldaro.core.feature.shipping.carrier.model.ShippingLabel
import kotlinx.serialization.Serializable

@Serializable
data class CreateCarrierRequest(
    val businessId: String = "",
    val name: String = "",
    val code: String = "",
    val isActive: Boolean = true,
)

/**
 * name and isActive are nullable, so an update may set either one alone; code has no field here.
 */
@Serializable
data class UpdateCarrierRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val isActive: Boolean? = null,
)

@Serializable
data class RetrieveCarrierRequest(val businessId: String = "")

@Serializable
data class DeleteCarrierRequest(val id: String = "", val businessId: String = "")

@Serializable
data class CreateLabelRequest(
    val businessId: String = "",
    val fulfillmentId: String = "",
    val carrierId: String = "",
    val weightKg: Double = 0.0,
)

/**
 * Lists the labels for one fulfillment.
 */
@Serializable
data class RetrieveLabelRequest(val fulfillmentId: String = "", val businessId: String = "")

@Serializable
data class VoidLabelRequest(val id: String = "", val businessId: String = "")

/**
 * status is the literal CREATED unless the caller passes another value.
 */
@Serializable
data class CreateTrackingRequest(
    val businessId: String = "",
    val trackingNumber: String = "",
    val carrierId: String = "",
    val status: String = "CREATED",
)

@Serializable
data class RetrieveTrackingRequest(val trackingNumber: String = "", val businessId: String = "")

/**
 * Sends the three TrackingEvent fields as non-null strings, plus the tracking number and business
 * that pick the shipment.
 */
@Serializable
data class AddTrackingEventRequest(
    val trackingNumber: String = "",
    val businessId: String = "",
    val status: String = "",
    val location: String = "",
    val description: String = "",
)

@Serializable
data class CarrierResponse(val status: String = "", val message: String = "", val payload: ShippingCarrier? = null)

/**
 * An absent payload decodes as an empty list, not null.
 */
@Serializable
data class CarrierListResponse(val status: String = "", val message: String = "", val payload: List<ShippingCarrier> = emptyList())

@Serializable
data class LabelResponse(val status: String = "", val message: String = "", val payload: ShippingLabel? = null)

@Serializable
data class LabelListResponse(val status: String = "", val message: String = "", val payload: List<ShippingLabel> = emptyList())

@Serializable
data class ShipmentTrackingResponse(val status: String = "", val message: String = "", val payload: ShipmentTracking? = null)
