/*
 * Holds the store's delivery types, payment methods and payment gateways, plus a loading flag, as
 * state flows that observers read through read-only views. Code in the same module can write
 * through the suspend emit helpers, and any caller can use the plain setters, which apply at once.
 * clear() resets every flow to its starting value.
 */
package com.seldaro.commerce.feature.storeconfig.repository

import com.seldaro.core.feature.storeconfig.model.StoreConfigItem
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StoreConfigRepository() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and work runs on
     * Dispatchers.Default.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
            "StoreConfigRepository"
        )
    )

    /**
     * Each list starts empty, so collectors see an empty list until data is written, and a
     * StateFlow skips a new value equal to the current one.
     */
    private val _deliveryTypes = MutableStateFlow<List<StoreConfigItem>>(emptyList())

    private val _paymentMethods = MutableStateFlow<List<StoreConfigItem>>(emptyList())

    private val _paymentGateways = MutableStateFlow<List<StoreConfigItem>>(emptyList())

    /**
     * Only emitIsLoading and clear change this flag; no public setter exists.
     */
    private val _isLoading = MutableStateFlow(false)

    val deliveryTypes: StateFlow<List<StoreConfigItem>>
        get() = _deliveryTypes

    val paymentMethods: StateFlow<List<StoreConfigItem>>
        get() = _paymentMethods

    val paymentGateways: StateFlow<List<StoreConfigItem>>
        get() = _paymentGateways

    val isLoading: StateFlow<Boolean>
        get() = _isLoading

    // ── Internal emit helpers ─────────────────────────────────────────────────

    internal suspend fun emitDeliveryTypes(value: List<StoreConfigItem>) {
        // MutableStateFlow.emit never suspends; it sets the value just as the setters below do.
        _deliveryTypes.emit(value)
    }

    internal suspend fun emitPaymentMethods(value: List<StoreConfigItem>) {
        _paymentMethods.emit(value)
    }

    internal suspend fun emitPaymentGateways(value: List<StoreConfigItem>) {
        _paymentGateways.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }


    fun setDeliveryTypes(value: List<StoreConfigItem>) {
        // Assigns directly, so deliveryTypes holds the new list when this returns, and calls
        // apply in order.
        _deliveryTypes.value = value
    }

    fun setPaymentMethods(value: List<StoreConfigItem>) {
        _paymentMethods.value = value
    }

    fun setPaymentGateways(value: List<StoreConfigItem>) {
        _paymentGateways.value = value
    }


    /**
     * Assigns values directly, so all four flows are reset before this returns, like the set
     * functions.
     */
    fun clear() {
        _deliveryTypes.value = emptyList()
        _paymentMethods.value = emptyList()
        _paymentGateways.value = emptyList()
        _isLoading.value = false
    }
}
