/*
 * Runs tax calculations on a background scope and publishes the latest result and a loading flag
 * as state flows. calculateLocal computes on the device and can also pass the result to a
 * callback. calculateServer asks the network layer and falls back to the local calculation when
 * the response is null. Both paths share the same two flows, so overlapping calls overwrite each
 * other's result and loading flag.
 */
package com.seldaro.commerce.feature.tax.handler

import com.seldaro.commerce.feature.tax.network.TaxCalculationNetwork
import com.seldaro.core.feature.tax.handler.TaxCalculator
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class TaxCalculationHandler {

    /**
     * Resolved from the Koin root scope when the handler is constructed, so a definition must
     * already be registered by then.
     */
    private val network: TaxCalculationNetwork =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("TaxCalculationHandler"))
    private val _resultState = MutableStateFlow<TaxCalculationResult?>(null)
    private val _isLoadingState = MutableStateFlow<Boolean>(false)

    val result : StateFlow<TaxCalculationResult?> get() = _resultState
    val isLoading : StateFlow<Boolean> get() = _isLoadingState

    companion object {
        private const val TAG = "TaxCalculationHandler"
        /**
         * Returns whatever the Koin root scope provides for this type.
         */
        fun shared(): TaxCalculationHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    fun calculateLocal(
        request: TaxCalculationRequest,
        onResult: ((TaxCalculationResult) -> Unit)? = null
    ) {
        scope.launch {
            _isLoadingState.emit(true)
            val calcResult = TaxCalculator.calculate(request)
            _resultState.emit(calcResult)
            _isLoadingState.emit(false)
            SeldaroLogger.d(TAG, "calculateLocal: totalTax=${calcResult.totalTax}")
            // The callback runs on Dispatchers.Default, after the result and loading flows are
            // updated.
            onResult?.invoke(calcResult)
        }
    }

    fun calculateServer(request: TaxCalculationRequest) {
        scope.launch {
            _isLoadingState.emit(true)
            // The response arrives in a callback, so a new coroutine in the same scope does the
            // emitting.
            network.calculate(request) { response ->
                scope.launch {
                    // Fall back to the local calculation when the server gives no result
                    val serverResult = response ?: TaxCalculator.calculate(request)
                    _resultState.emit(serverResult)
                    _isLoadingState.emit(false)
                }
            }
        }
    }
}
