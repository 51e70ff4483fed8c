/*
 * Sends store holiday loads, creations, updates and deletions to a network client and hands each
 * result to a shared repository. Each of the four operations launches on one background scope,
 * sets the repository to loading, then calls the network with a callback. That callback launches
 * again on the same scope to pass the result to the matching repository method. Callers get
 * nothing back and must observe the repository for loading state and outcomes.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.commerce.feature.storehours.network.StoreHolidayNetwork
import com.seldaro.commerce.feature.storehours.repository.StoreHolidayRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StoreHolidayHandler {
    val repository: StoreHolidayRepository = SeldaroKoin.get()
    private val network: StoreHolidayNetwork = SeldaroKoin.get()
    /**
     * With a SupervisorJob, one failed operation does not cancel the scope or the other
     * operations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    companion object {
        // Resolves the handler from Koin rather than constructing a new one.
        fun shared(): StoreHolidayHandler {
            return org.koin.mp.KoinPlatform.getKoin().get()
        }
        private const val TAG = "StoreHolidayHandler"
    }

    fun fetchHolidays(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            // The result callback starts a fresh coroutine, so the repository update runs on this
            // scope and under its exception handler.
            network.retrieve(businessId, storeId) { result ->
                scope.launch { repository.onHolidaysLoaded(result) }
            }
        }
    }

    fun createHoliday(request: CreateStoreHolidayRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch { repository.onHolidayCreated(result) }
            }
        }
    }

    fun updateHoliday(request: UpdateStoreHolidayRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch { repository.onHolidayUpdated(result) }
            }
        }
    }

    fun deleteHoliday(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            // The repository also gets the requested id along with the result.
            network.delete(id, businessId) { result ->
                scope.launch { repository.onHolidayDeleted(result, id) }
            }
        }
    }
}
