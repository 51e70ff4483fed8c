/*
 * Runs customer-group fetch, create, update and delete by pairing a network client with a
 * repository, both resolved from the Koin root scope. Each public call launches on a private
 * background scope, raises the repository's loading flag and passes a request to the network with
 * a callback. The callback launches again on the same scope, writes any non-null result into the
 * repository, then lowers the loading flag. Callers read outcomes through the repository, not
 * through return values.
 */
package com.seldaro.commerce.feature.pricing.customergroup.handler

import com.seldaro.commerce.feature.pricing.customergroup.network.CustomerGroupNetwork
import com.seldaro.commerce.feature.pricing.customergroup.repository.CustomerGroupRepository
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.RetrieveCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class CustomerGroupHandler {
    val repository: CustomerGroupRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: CustomerGroupNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope, so later calls still
     * launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    fun fetchGroups(businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            val body = RetrieveCustomerGroupRequest(businessId = businessId)
            network.retrieve(body) { result ->
                // Network callbacks hop back onto the handler's scope
                scope.launch {
                    // A null result leaves the stored groups unchanged, and the loading flag is
                    // lowered either way.
                    result?.let { repository.emitGroups(it) }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun createGroup(request: CreateCustomerGroupRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    if (result != null) repository.addOrUpdate(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateGroup(request: UpdateCustomerGroupRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    if (result != null) repository.addOrUpdate(result)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun deleteGroup(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id, businessId) { result ->
                scope.launch {
                    // The id passed in, not the result, picks what is removed; a non-null result
                    // only permits the removal.
                    if (result != null) repository.remove(id)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    companion object {
        private const val TAG = "CustomerGroupHandler"

        /**
         * Resolves the handler from the Koin root scope, the same source its repository and
         * network come from.
         */
        fun shared(): CustomerGroupHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
