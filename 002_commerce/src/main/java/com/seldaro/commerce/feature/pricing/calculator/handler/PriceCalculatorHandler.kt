/*
 * Sends price requests through the network client and exposes the latest response and a loading
 * flag as state flows. calculatePrice sets loading true, then the network callback stores the
 * response and clears loading.
 */
package com.seldaro.commerce.feature.pricing.calculator.handler

import com.seldaro.commerce.feature.pricing.calculator.network.PriceCalculatorNetwork
import kotlinx.coroutines.launch

class PriceCalculatorHandler {
    companion object {
        private const val TAG = "PriceCalculatorHandler"
        
        fun shared(): PriceCalculatorHandler {
            return org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
    
    /**
     * This is resolved when the handler is built, so Koin must already be started and hold a
     * PriceCalculatorNetwork.
     */
    private val network = org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get<PriceCalculatorNetwork>()
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default + com.seldaro.core.handler.SeldaroScope.loggingExceptionHandler("PriceCalculatorHandler"))
    
    private val _resultState = kotlinx.coroutines.flow.MutableStateFlow<com.seldaro.core.feature.pricing.model.PriceCalculationResponse?>(null)
    val result: kotlinx.coroutines.flow.StateFlow<com.seldaro.core.feature.pricing.model.PriceCalculationResponse?> = _resultState
    
    private val _isLoadingState = kotlinx.coroutines.flow.MutableStateFlow(false)
    val isLoading: kotlinx.coroutines.flow.StateFlow<Boolean> = _isLoadingState
    
    fun calculatePrice(request: com.seldaro.core.feature.pricing.model.PriceCalculationRequest) {
        scope.launch {
            _isLoadingState.emit(true)
            network.calculatePrice(request) { response ->
                scope.launch {
                    _resultState.emit(response)
                    _isLoadingState.emit(false)
                }
            }
        }
    }
}
