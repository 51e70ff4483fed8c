/*
 * Holds shipping carrier state in four StateFlows: carriers, labels, the current tracking and a
 * loading flag. Each is private and mutable but exposed read-only, so code inside the module
 * writes them through the internal functions, and outside code can only observe them or call
 * clear.
 */
package com.seldaro.commerce.feature.shipping.carrier.repository

import com.seldaro.core.feature.shipping.carrier.model.ShipmentTracking
import com.seldaro.core.feature.shipping.carrier.model.ShippingCarrier
import com.seldaro.core.feature.shipping.carrier.model.ShippingLabel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ShippingCarrierRepository {
    private val _carriersState = MutableStateFlow<List<ShippingCarrier>>(emptyList())
    val carriers: StateFlow<List<ShippingCarrier>> get() = _carriersState

    private val _labelsState = MutableStateFlow<List<ShippingLabel>>(emptyList())
    val labels: StateFlow<List<ShippingLabel>> get() = _labelsState

    private val _trackingState = MutableStateFlow<ShipmentTracking?>(null)
    val tracking: StateFlow<ShipmentTracking?> get() = _trackingState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    /**
     * emitCarriers and emitLabels replace the whole list, so a read-then-emit done elsewhere can
     * overwrite a concurrent change; updateCarriers and updateLabels avoid that.
     */
    internal suspend fun emitCarriers(value: List<ShippingCarrier>) = _carriersState.emit(value)
    internal suspend fun emitLabels(value: List<ShippingLabel>) = _labelsState.emit(value)
    /** Changes the stored list in one step, so answers handled at the same time all land. */
    internal fun updateCarriers(change: (List<ShippingCarrier>) -> List<ShippingCarrier>) = _carriersState.update(change)
    internal fun updateLabels(change: (List<ShippingLabel>) -> List<ShippingLabel>) = _labelsState.update(change)
    /**
     * Null tracking means none is held, as after construction or clear.
     */
    internal suspend fun emitTracking(value: ShipmentTracking?) = _trackingState.emit(value)
    internal suspend fun emitIsLoading(isLoading: Boolean) = _isLoadingState.emit(isLoading)

    /**
     * Resets every flow to its starting value by plain assignment, so it can be called outside a
     * coroutine.
     */
    fun clear() {
        _carriersState.value = emptyList()
        _labelsState.value = emptyList()
        _trackingState.value = null
        _isLoadingState.value = false
    }
}
