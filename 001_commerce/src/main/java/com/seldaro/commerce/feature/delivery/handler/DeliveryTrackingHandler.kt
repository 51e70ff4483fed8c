/*
 * Wraps the delivery tracking network routes. Each callback method builds a request, calls the
 * network and passes on only the response payload. The Async variants suspend on those same
 * callback methods through awaitNetwork. The remaining helpers work on a DeliveryTracking without
 * any network call: a terminal-status check, the current timeline event, and a progress fraction
 * computed from the position of the status in an ordered list.
 */
package com.seldaro.commerce.feature.delivery.handler

import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.core.feature.delivery.model.DeliveryEvent
import com.seldaro.core.feature.delivery.model.DeliveryTracking
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest
import com.seldaro.core.network.rest.awaitNetwork
import org.koin.mp.KoinPlatform

/**
 * Delivery Tracking Handler.
 * Thin callback and suspending wrapper over the delivery tracking network routes.
 */
class DeliveryTrackingHandler {
    companion object {
        fun shared(): DeliveryTrackingHandler = KoinPlatform.getKoin().get()

        const val STATUS_PROCESSING = "PROCESSING"
        const val STATUS_PICKED_UP = "PICKED_UP"
        const val STATUS_IN_TRANSIT = "IN_TRANSIT"
        const val STATUS_OUT_FOR_DELIVERY = "OUT_FOR_DELIVERY"
        const val STATUS_DELIVERED = "DELIVERED"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_RETURNED = "RETURNED"
        /**
         * Tracking ends at any of these three statuses, but only DELIVERED is also the last step
         * of statusOrder.
         */
        private val terminalStatuses = setOf(STATUS_DELIVERED, STATUS_FAILED, STATUS_RETURNED)
        /**
         * The index of a status in this list drives progressFraction, so adding a status here
         * changes every fraction.
         */
        private val statusOrder = listOf(
            STATUS_PROCESSING, STATUS_PICKED_UP, STATUS_IN_TRANSIT,
            STATUS_OUT_FOR_DELIVERY, STATUS_DELIVERED
        )
    }

    /**
     * Resolved once, when the handler is constructed.
     */
    private val network = DeliveryTrackingNetwork.shared()

    fun trackByOrder(orderId: String, businessId: String, onResult: (DeliveryTracking?) -> Unit) {
        val request = TrackByOrderRequest(orderId = orderId, businessId = businessId)
        // A null response and a null payload both reach onResult as null, so the caller cannot
        // tell them apart.
        network.trackByOrder(request) { response ->
            onResult(response?.payload)
        }
    }

    fun listByOrder(orderId: String, businessId: String, onResult: (List<DeliveryTracking>?) -> Unit) {
        val request = TrackByOrderRequest(orderId = orderId, businessId = businessId)
        network.listByOrder(request) { response ->
            onResult(response?.payload)
        }
    }

    fun trackByNumber(trackingNumber: String, onResult: (DeliveryTracking?) -> Unit) {
        val request = TrackByNumberRequest(trackingNumber = trackingNumber)
        network.trackByNumber(request) { response ->
            onResult(response?.payload)
        }
    }

    // Suspending convenience wrappers
    suspend fun trackByOrderAsync(orderId: String, businessId: String): DeliveryTracking? =
        awaitNetwork { callback -> trackByOrder(orderId, businessId, callback) }

    /**
     * Returns null when the response or its payload is null, not an empty list.
     */
    suspend fun listByOrderAsync(orderId: String, businessId: String): List<DeliveryTracking>? =
        awaitNetwork { callback -> listByOrder(orderId, businessId, callback) }

    suspend fun trackByNumberAsync(trackingNumber: String): DeliveryTracking? =
        awaitNetwork { callback -> trackByNumber(trackingNumber, callback) }

    // Helpers: derive progress and terminal state from the tracking data.
    fun isTerminal(tracking: DeliveryTracking): Boolean =
        tracking.status in terminalStatuses

    /**
     * Returns the first event flagged isCurrent, or null when none is flagged.
     */
    fun currentEvent(tracking: DeliveryTracking): DeliveryEvent? =
        tracking.timeline.firstOrNull { it.isCurrent }

    /**
     * With five ordered statuses the divisor is 4, so PROCESSING gives 0, PICKED_UP 0.25,
     * IN_TRANSIT 0.5, OUT_FOR_DELIVERY 0.75 and DELIVERED 1. FAILED and RETURNED are not in the
     * list, so they return 1 directly as finished.
     */
    fun progressFraction(tracking: DeliveryTracking): Float {
        if (tracking.status == STATUS_FAILED || tracking.status == STATUS_RETURNED) return 1f
        val idx = statusOrder.indexOf(tracking.status)
        // Any status not in the list gives 0, including one that differs only in letter case,
        // because indexOf compares strings exactly.
        if (idx < 0) return 0f
        return idx.toFloat() / (statusOrder.size - 1).toFloat()
    }
}
