/*
 * Runs price tier operations in the background and pushes their outcomes into the tier repository.
 * Each method launches on the handler's scope, sets loading to true, and calls the network layer
 * with a callback. The callback launches again on that scope to write the result and set loading
 * back to false. The repository and network come from Koin.
 */
package com.seldaro.commerce.feature.pricing.tier.handler

import com.seldaro.commerce.feature.pricing.tier.network.PriceTierNetwork
import com.seldaro.commerce.feature.pricing.tier.repository.PriceTierRepository
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PriceTierHandler {
    /**
     * Public so observers can collect tier and loading state from the same repository this handler
     * writes to.
     */
    val repository: PriceTierRepository = KoinPlatform.getKoin().get()
    private val network: PriceTierNetwork = KoinPlatform.getKoin().get()
    /**
     * With a SupervisorJob, one failed operation does not cancel the others.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PriceTierHandler")
    )

    fun fetchTiers(productId: String? = null, priceRuleId: String? = null) {
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(productId = productId, priceRuleId = priceRuleId) { result ->
                scope.launch {
                    // The result is passed on without a null check, unlike in the create, update
                    // and delete paths.
                    repository.emitTiers(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchTiersByProduct(productId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.findByProduct(productId) { result ->
                scope.launch {
                    repository.emitTiers(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun createTier(request: CreatePriceTierRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    // A null result skips the write, but loading is still reset.
                    result?.let { repository.addOrUpdate(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateTier(request: UpdatePriceTierRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    result?.let { repository.addOrUpdate(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun deleteTier(id: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id) { result ->
                scope.launch {
                    result?.let { repository.removeTier(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    companion object {
        private const val TAG    = "PriceTierHandler"
        fun shared(): PriceTierHandler = KoinPlatform.getKoin().get()
    }
}
