/*
 * Keeps in-memory state for inventory batches: the batch list, the selected batch, a loading flag
 * and an error message. Each is held in a MutableStateFlow and exposed only as a read-only
 * StateFlow. Code in the same module writes through the suspend emit functions or through
 * setBatches, and readers collect the public flows. clear() puts all four back to their starting
 * values.
 */
package com.seldaro.commerce.feature.inventory.batch.repository

import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class InventoryBatchRepository {

    /**
     * Coroutines launched here run on Dispatchers.Default. Because of SupervisorJob, one child
     * failing does not cancel the others, and the SeldaroScope handler receives their uncaught
     * exceptions.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("InventoryBatchRepository")
    )

    /* -------------------------------------------------
     * PRIVATE STATE
     * ------------------------------------------------- */

    private val _batchesState =
        MutableStateFlow<List<InventoryBatch>>(emptyList())

    /**
     * Null means no batch is selected. It is also the starting value and the value clear()
     * restores.
     */
    private val _selectedBatchState =
        MutableStateFlow<InventoryBatch?>(null)

    private val _isLoadingState =
        MutableStateFlow(false)

    private val _errorMessageState =
        MutableStateFlow<String?>(null)

    /* -------------------------------------------------
     * EXPOSED STATE
     * ------------------------------------------------- */

    val batches: StateFlow<List<InventoryBatch>>
        get() = _batchesState

    /**
     * Each getter returns the mutable flow as a StateFlow, so outside code can read and collect it
     * but cannot assign to it.
     */
    val selectedBatch: StateFlow<InventoryBatch?>
        get() = _selectedBatchState

    val isLoading: StateFlow<Boolean>
        get() = _isLoadingState

    val errorMessage: StateFlow<String?>
        get() = _errorMessageState

    /* -------------------------------------------------
     * SUSPEND SETTERS
     * ------------------------------------------------- */

    internal suspend fun emitBatches(value: List<InventoryBatch>) {
        // Returns without waiting. A list equal to the current one by equals() does not notify
        // collectors.
        _batchesState.emit(value)
    }

    internal suspend fun emitSelectedBatch(value: InventoryBatch?) {
        _selectedBatchState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        // The flag never clears itself, so whoever sets it to true must later set it back to
        // false.
        _isLoadingState.emit(value)
    }

    internal suspend fun emitErrorMessage(value: String?) {
        _errorMessageState.emit(value)
    }

    /* -------------------------------------------------
     * NON-SUSPEND SETTERS
     * ------------------------------------------------- */

    fun setBatches(data: List<InventoryBatch>? = null) {
        // Assigned at once, so back-to-back calls keep their order. Null becomes an empty list.
        _batchesState.value = data ?: emptyList()
    }

    /* -------------------------------------------------
     * NON-SUSPEND SAFE RESET
     * ------------------------------------------------- */

    fun clear() {
        _batchesState.value = emptyList()
        // Each flow updates on its own, so a collector watching several flows can briefly see the
        // empty list alongside the old selection.
        _selectedBatchState.value = null

        _isLoadingState.value = false
        _errorMessageState.value = null
    }

}
