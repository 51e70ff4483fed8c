/*
 * Holds the inventory batch state as four StateFlows, each shown read-only and written through the
 * private mutable flow behind it. Other code in the module pushes values through the internal emit
 * helpers. setBatches posts its update on a background coroutine, while clear resets all four
 * flows at once on the calling thread.
 */
package com.seldaro.commerce.feature.inventory.batch.repository

import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class InventoryBatchRepository {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later setBatches calls
     * still run; Dispatchers.Default runs them off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _batches = MutableStateFlow<List<InventoryBatch>>(emptyList())
    val batches: StateFlow<List<InventoryBatch>> = _batches

    private val _selectedBatch = MutableStateFlow<InventoryBatch?>(null)
    val selectedBatch: StateFlow<InventoryBatch?> = _selectedBatch

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    internal suspend fun emitBatches(value: List<InventoryBatch>) {
        _batches.emit(value)
    }

    internal suspend fun emitSelectedBatch(value: InventoryBatch?) {
        _selectedBatch.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }

    internal suspend fun emitErrorMessage(value: String?) {
        _errorMessage.emit(value)
    }

    /**
     * Sets the batches list. If [data] is null, the list will be empty.
     */
    @Suppress("unused")
    fun setBatches(data: List<InventoryBatch>? = null) {
        // setBatches returns before the emit happens, so readers see the new list only once this
        // coroutine runs; a null argument becomes an empty list, so batches never holds null.
        scope.launch {
            _batches.emit(data ?: emptyList())
        }
    }

    /**
     * Clears all batch state and resets to initial values.
     */
    @Suppress("unused")
    fun clear() {
        // clear writes .value directly, so the reset is visible as soon as the call returns,
        // unlike the launched emit in setBatches.
        _batches.value = emptyList()
        _selectedBatch.value = null
        _isLoading.value = false
        _errorMessage.value = null
    }
}
