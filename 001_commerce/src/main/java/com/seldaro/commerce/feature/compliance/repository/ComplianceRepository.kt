/*
 * Holds compliance state in five MutableStateFlows: a list of export requests, a list of deletion
 * requests, a list of consent records, and the latest export and latest deletion. Each flow is
 * exposed as a read-only StateFlow and has an internal suspend setter. Lookups scan the current
 * list value synchronously, so they see only what was last emitted. Calling clear resets every
 * flow to its empty or default value.
 */
package com.seldaro.commerce.feature.compliance.repository

import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * State store for compliance features (exports, deletions, consent).
 */
public class ComplianceRepository {

    /**
     * Starts as an empty list, so collectors and lookups see no exports until emitExportRequests
     * runs.
     */
    private val _exportRequestsState = MutableStateFlow<List<DataExportRequest>>(ArrayList())
    public val exportRequests: StateFlow<List<DataExportRequest>>
        get() = _exportRequestsState

    internal suspend fun emitExportRequests(value: List<DataExportRequest>) {
        _exportRequestsState.emit(value)
    }

    /**
     * Starts from a default-constructed DataExportRequest, so the flow holds a non-null value
     * before any export is emitted.
     */
    private val _latestExportState = MutableStateFlow(DataExportRequest())
    public val latestExport: StateFlow<DataExportRequest>
        get() = _latestExportState

    internal suspend fun emitLatestExport(value: DataExportRequest) {
        _latestExportState.emit(value)
    }

    private val _deletionRequestsState = MutableStateFlow<List<DataDeletionRequest>>(ArrayList())
    public val deletionRequests: StateFlow<List<DataDeletionRequest>>
        get() = _deletionRequestsState

    internal suspend fun emitDeletionRequests(value: List<DataDeletionRequest>) {
        _deletionRequestsState.emit(value)
    }

    private val _latestDeletionState = MutableStateFlow(DataDeletionRequest())
    public val latestDeletion: StateFlow<DataDeletionRequest>
        get() = _latestDeletionState

    internal suspend fun emitLatestDeletion(value: DataDeletionRequest) {
        _latestDeletionState.emit(value)
    }

    private val _consentRecordsState = MutableStateFlow<List<ConsentRecord>>(ArrayList())
    public val consentRecords: StateFlow<List<ConsentRecord>>
        get() = _consentRecordsState

    internal suspend fun emitConsentRecords(value: List<ConsentRecord>) {
        _consentRecordsState.emit(value)
    }

    public fun findExportById(id: String): DataExportRequest? {
        // An empty id returns null without scanning, so findExportById("") is null even if the
        // list holds a request whose id is empty.
        if (id.isEmpty()) return null
        return _exportRequestsState.value.firstOrNull { it.id == id }
    }

    public fun findDeletionById(id: String): DataDeletionRequest? {
        if (id.isEmpty()) return null
        return _deletionRequestsState.value.firstOrNull { it.id == id }
    }

    /**
     * Unlike the id lookups, this has no empty-string guard. It returns the first record whose
     * userId and consentType value both match, so among duplicates the earlier list entry wins.
     */
    public fun findConsentByType(userId: String, consentType: String): ConsentRecord? {
        return _consentRecordsState.value.firstOrNull { record ->
            record.userId == userId && record.consentType.value == consentType
        }
    }

    /**
     * Assigns value directly instead of calling the suspend setters, so it can run from
     * non-suspending code.
     */
    public fun clear() {
        _exportRequestsState.value = ArrayList()
        _latestExportState.value = DataExportRequest()
        _deletionRequestsState.value = ArrayList()
        _latestDeletionState.value = DataDeletionRequest()
        _consentRecordsState.value = ArrayList()
    }

    public companion object {
        public fun shared(): ComplianceRepository = KoinPlatform.getKoin().get<ComplianceRepository>()
    }
}
