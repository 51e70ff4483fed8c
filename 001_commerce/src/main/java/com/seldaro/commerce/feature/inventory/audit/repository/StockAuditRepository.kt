/*
 * Holds the stock audit list, the selected audit, a loading flag and an error message as state
 * flows that observers read through read-only types. Internal emit functions and setAudits push
 * new values, and clear resets all four at once.
 */
package com.seldaro.commerce.feature.inventory.audit.repository

import com.seldaro.core.feature.inventory.audit.model.StockAudit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StockAuditRepository {

    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later setAudits calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _audits = MutableStateFlow<List<StockAudit>>(emptyList())
    val audits: StateFlow<List<StockAudit>> = _audits

    private val _selectedAudit = MutableStateFlow<StockAudit?>(null)
    val selectedAudit: StateFlow<StockAudit?> = _selectedAudit

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Emitting to a MutableStateFlow never suspends, and a value equal to the current one is not
     * re-delivered to collectors.
     */
    internal suspend fun emitAudits(value: List<StockAudit>) = _audits.emit(value)

    internal suspend fun emitSelectedAudit(value: StockAudit?) =
        _selectedAudit.emit(value)

    internal suspend fun emitIsLoading(value: Boolean) =
        _isLoading.emit(value)

    internal suspend fun emitErrorMessage(value: String?) =
        _errorMessage.emit(value)

    /**
     * Null becomes an empty list. The emit runs at once in the calling thread, so calls keep
     * their order.
     */
    fun setAudits(data: List<StockAudit>? = null) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { _audits.emit(data ?: emptyList()) }
    }

    /**
     * Direct value assignment finishes the reset before clear returns, without going through the
     * scope.
     */
    fun clear() {
        _audits.value = emptyList()
        _selectedAudit.value = null
        _isLoading.value = false
        _errorMessage.value = null
    }
}
