/*
 * Runs the app's shipping carrier, label and tracking requests and keeps their results in the
 * shared repository. Each public method starts a coroutine on the class's own scope, sets the
 * repository's loading flag and hands a request to the network layer. When the network callback
 * delivers a result, a new coroutine passes it to a private handler. That handler writes the
 * payload into the repository by replacing, appending to, mapping or filtering a list, or by
 * emitting a single tracking value, and then clears the loading flag.
 */
package com.seldaro.commerce.feature.shipping.carrier.handler

import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.repository.ShippingCarrierRepository
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class ShippingCarrierHandler {

    /**
     * Public so that callers can observe the carrier, label, tracking and loading state that the
     * handlers below write.
     */
    val repository: ShippingCarrierRepository = KoinPlatform.getKoin().get()
    private val network: ShippingCarrierNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its sibling launches. The
     * exception handler logs uncaught failures under TAG, and work runs on Dispatchers.Default.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    // Carrier Operations

    fun fetchCarriers(businessId: String) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            val request = RetrieveCarrierRequest(businessId = businessId)
            // The handlers are suspend functions, so the callback starts a new coroutine on the
            // same scope to call them whenever the network layer delivers a result.
            network.retrieveCarriers(request = request) { result ->
                scope.launch {
                    handleCarrierList(result = result)
                }
            }
        }
    }

    fun createCarrier(request: CreateCarrierRequest) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            network.createCarrier(request = request) { result ->
                scope.launch {
                    handleCreatedCarrier(result = result)
                }
            }
        }
    }

    fun updateCarrier(request: UpdateCarrierRequest) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            network.updateCarrier(request = request) { result ->
                scope.launch {
                    handleUpdatedCarrier(result = result)
                }
            }
        }
    }

    fun deleteCarrier(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            // The id is kept in the closure because the delete handler removes carriers by this
            // request id, not by anything read from the response.
            val request = DeleteCarrierRequest(id = id, businessId = businessId)
            network.deleteCarrier(request = request) { result ->
                scope.launch {
                    handleDeletedCarrier(id = id, result = result)
                }
            }
        }
    }

    // Label Operations

    fun createLabel(request: CreateLabelRequest) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            network.createLabel(request = request) { result ->
                scope.launch {
                    handleCreatedLabel(result = result)
                }
            }
        }
    }

    fun fetchLabels(fulfillmentId: String = "", businessId: String = "") {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            // Both filters are passed through unchanged, including their empty-string defaults.
            val request = RetrieveLabelRequest(fulfillmentId = fulfillmentId, businessId = businessId)
            network.retrieveLabels(request = request) { result ->
                scope.launch {
                    handleLabelList(result = result)
                }
            }
        }
    }

    fun voidLabel(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            val request = VoidLabelRequest(id = id, businessId = businessId)
            network.voidLabel(request = request) { result ->
                scope.launch {
                    // The request id, not the response, picks which stored label gets replaced by
                    // the voided payload.
                    handleVoidedLabel(id = id, result = result)
                }
            }
        }
    }

    // Tracking Operations

    fun createTracking(request: CreateTrackingRequest) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            network.createTracking(request = request) { result ->
                scope.launch {
                    handleCreatedTracking(result = result)
                }
            }
        }
    }

    fun fetchTracking(trackingNumber: String, businessId: String = "") {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            val request = RetrieveTrackingRequest(
                trackingNumber = trackingNumber,
                businessId = businessId
            )
            // Fetching tracking sends the number and business to the network layer, and the same
            // tracking handler path follows as for creation and events.
            network.retrieveTracking(request = request) { result ->
                scope.launch {
                    handleTracking(result = result)
                }
            }
        }
    }

    fun addTrackingEvent(request: AddTrackingEventRequest) {
        scope.launch {
            repository.emitIsLoading(isLoading = true)

            network.addTrackingEvent(request = request) { result ->
                scope.launch {
                    handleTrackingEvent(result = result)
                }
            }
        }
    }

    // Result handling: each handle function stores what the backend answered (a null result,
    // any failure, leaves the stored state as it was) and clears the loading flag.

    private suspend fun handleCarrierList(result: CarrierListResponse?) {
        // A list response replaces the whole carrier list with its payload. A null result keeps
        // the previous list.
        result?.let { repository.emitCarriers(it.payload) }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleCreatedCarrier(result: CarrierResponse?) {
        // A created carrier is appended without any duplicate check: for a stored list [A, B] and
        // payload C, the result is [A, B, C].
        result?.payload?.let { repository.updateCarriers { list -> list + it } }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleUpdatedCarrier(result: CarrierResponse?) {
        // Only entries whose id equals the returned carrier's id are swapped. If no id matches,
        // the list stays as it was.
        result?.payload?.let { updated ->
            repository.updateCarriers { list -> list.map { if (it.id == updated.id) updated else it } }
        }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleDeletedCarrier(id: String, result: CarrierResponse?) {
        // Here only the response itself must be non-null, not its payload. Every entry with the
        // request id is removed, so [A, B, A'] with A' sharing A's id becomes [B].
        if (result != null) repository.updateCarriers { list -> list.filterNot { it.id == id } }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleCreatedLabel(result: LabelResponse?) {
        // New labels are appended to the end of the stored label list, just as created carriers
        // are.
        result?.payload?.let { repository.updateLabels { list -> list + it } }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleLabelList(result: LabelListResponse?) {
        // Like the carrier list handler, this replaces the stored labels wholesale and leaves them
        // untouched on a null result.
        result?.let { repository.emitLabels(it.payload) }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleVoidedLabel(id: String, result: LabelResponse?) {
        // Unlike the carrier delete, voiding needs a non-null payload. The matching label is
        // replaced by that payload rather than removed, so the list keeps its length.
        result?.payload?.let { voided ->
            repository.updateLabels { list -> list.map { if (it.id == id) voided else it } }
        }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleCreatedTracking(result: ShipmentTrackingResponse?) {
        // Creating tracking, fetching it and adding an event all emit into the same single
        // tracking value. Whichever of them completes last determines what the repository holds.
        result?.payload?.let { repository.emitTracking(it) }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleTracking(result: ShipmentTrackingResponse?) {
        // The fetched tracking payload overwrites any tracking emitted earlier.
        result?.payload?.let { repository.emitTracking(it) }
        repository.emitIsLoading(isLoading = false)
    }

    private suspend fun handleTrackingEvent(result: ShipmentTrackingResponse?) {
        // The payload returned after adding an event is emitted as the whole tracking state.
        result?.payload?.let { repository.emitTracking(it) }
        repository.emitIsLoading(isLoading = false)
    }

    companion object {
        private const val TAG = "ShippingCarrierHandler"

        /**
         * Returns whatever Koin's definition for this class provides, so callers share an instance
         * only if that definition is a single one.
         */
        fun shared(): ShippingCarrierHandler = KoinPlatform.getKoin().get()
    }
}
