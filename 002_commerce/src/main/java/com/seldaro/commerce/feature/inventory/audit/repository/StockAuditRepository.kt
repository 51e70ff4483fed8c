package com.seldaro.commerce.feature.inventory.audit.repository

import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StockAuditRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; failures only reach the
     * logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StockAuditRepository")
    )

    private val _audits = MutableStateFlow<List<StockAudit>>(emptyList())
    val audits: StateFlow<List<StockAudit>> get() = _audits

    private val _selectedAudit = MutableStateFlow<StockAudit?>(null)
    val selectedAudit: StateFlow<StockAudit?> get() = _selectedAudit

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> get() = _errorMessage


    internal suspend fun emitAudits(value: List<StockAudit>) {
        _audits.emit(value)
    }

    internal suspend fun emitSelectedAudit(value: StockAudit?) {
        _selectedAudit.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }

    internal suspend fun emitErrorMessage(value: String?) {
        _errorMessage.emit(value)
    }

    /** The fetched audits replace the list; a failed fetch (null) leaves it empty. */
    internal suspend fun onAuditsFetched(handler: StockAuditHandler, audits: List<StockAudit>?) {
        emitAudits(audits ?: emptyList())
        emitIsLoading(false)
    }

    /** A created audit joins the list and becomes the selected one. */
    internal suspend fun onAuditCreated(handler: StockAuditHandler, audit: StockAudit?) {
        if (audit != null) {
            emitAudits(_audits.value + audit)
            emitSelectedAudit(audit)
        }
        emitIsLoading(false)
    }

    /** An updated audit replaces the one with its id and becomes the selected one. */
    internal suspend fun onAuditUpdated(handler: StockAuditHandler, audit: StockAudit?) {
        if (audit != null) {
            emitAudits(_audits.value.map { if (it.id == audit.id) audit else it })
            emitSelectedAudit(audit)
        }
        emitIsLoading(false)
    }

    fun setAudits(data: List<StockAudit>? = null) {
        // Assigned at once, so audits shows the new list when this returns; null becomes an empty
        // list.
        _audits.value = data ?: emptyList()
    }

    fun clear() {
        _audits.value = emptyList()
        _selectedAudit.value = null
        _isLoading.value = false
        _errorMessage.value = null
    }
}
