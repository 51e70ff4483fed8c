/*
 * Runs special-hours operations: each public call flags loading in SpecialHoursRepository, sends
 * the request through SpecialHoursNetwork, and in that call's callback writes the result into the
 * repository and clears the flag. Callers read state through the repository from getRepository,
 * while this class only writes to it.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.commerce.feature.storehours.network.SpecialHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.SpecialHoursRepository
import com.seldaro.core.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class SpecialHoursHandler {

    private val repository: SpecialHoursRepository = KoinPlatform.getKoin().get()
    private val network: SpecialHoursNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the calls after it;
     * uncaught exceptions go to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
            TAG
        )
    )

    fun getRepository(): SpecialHoursRepository = repository

    fun fetchSpecialHours(businessId: String, storeId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            network.retrieve(businessId, storeId) {
                // Repository writes run in a new coroutine on the same scope once the network call
                // answers.
                scope.launch {
                    repository.emitSpecialHours(it)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun createSpecialHours(request: CreateSpecialHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) {
                scope.launch {
                    // A null result leaves the stored data unchanged, but loading is still
                    // cleared.
                    if (it != null) repository.addOrUpdate(it)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun updateSpecialHours(request: UpdateSpecialHoursRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) {
                scope.launch {
                    if (it != null) repository.addOrUpdate(it)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun deleteSpecialHours(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id, businessId) {
                scope.launch {
                    // Removal uses the id passed in; the returned value only matters as a non-null
                    // success signal.
                    if (it != null) repository.remove(id)
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    companion object {
        private const val TAG = "SpecialHoursHandler"
        /**
         * Resolves through Koin, so whether callers share one instance depends on how it is
         * registered.
         */
        fun shared(): SpecialHoursHandler = KoinPlatform.getKoin().get()
    }
}
