package com.seldaro.commerce.feature.shipping.repository

import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Shipping configuration repository.
 * Holds the current shipping config and loading state as state flows.
 */
class ShippingConfigRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; the handler logs uncaught
     * exceptions instead of letting them propagate.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("ShippingConfigRepository")
    )

    private val _config = MutableStateFlow<ShippingConfig?>(null)
    val config: StateFlow<ShippingConfig?> = _config

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    internal suspend fun emitConfig(value: ShippingConfig?) { _config.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoading.emit(value) }

    /** A reply of the handler's fetch, create or update: the config it carries (null on failure), loading off. */
    internal suspend fun shippingConfigFetched(value: ShippingConfig?) { emitConfig(value); emitIsLoading(false) }
    internal suspend fun shippingConfigCreated(value: ShippingConfig?) { emitConfig(value); emitIsLoading(false) }
    internal suspend fun shippingConfigUpdated(value: ShippingConfig?) { emitConfig(value); emitIsLoading(false) }

    /**
     * Writes synchronously, so config holds the new value when this returns.
     */
    fun setConfig(value: ShippingConfig?) {
        _config.value = value
    }

    /**
     * Writes synchronously, like setConfig.
     */
    fun clear() {
        _config.value = null
        _isLoading.value = false
    }
}
