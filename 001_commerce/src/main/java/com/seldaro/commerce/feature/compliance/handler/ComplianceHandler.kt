/*
 * Exposes the compliance repository's state read-only: each property forwards one of the
 * repository's StateFlows, and each lookup delegates to the repository's search over the current
 * list value. The repository is resolved once, when the handler is built, so all reads go to that
 * one instance. New state reaches these flows only through the repository's internal emit
 * functions.
 */
package com.seldaro.commerce.feature.compliance.handler

import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * Public façade for compliance state (exports, deletions, consent).
 */
public class ComplianceHandler {
    /**
     * Resolved from the global Koin container at construction, so a missing definition fails when
     * the handler is created rather than on first read.
     */
    private val repository: ComplianceRepository = ComplianceRepository.shared()

    public val exportRequests: StateFlow<List<DataExportRequest>>
        get() = repository.exportRequests

    public val latestExport: StateFlow<DataExportRequest>
        get() = repository.latestExport

    public fun findExportById(id: String): DataExportRequest? = repository.findExportById(id)

    public val deletionRequests: StateFlow<List<DataDeletionRequest>>
        get() = repository.deletionRequests

    public val latestDeletion: StateFlow<DataDeletionRequest>
        get() = repository.latestDeletion

    public fun findDeletionById(id: String): DataDeletionRequest? = repository.findDeletionById(id)

    public val consentRecords: StateFlow<List<ConsentRecord>>
        get() = repository.consentRecords

    public fun findConsentByType(userId: String, consentType: String): ConsentRecord? =
        repository.findConsentByType(userId, consentType)

    public companion object {
        public fun shared(): ComplianceHandler = KoinPlatform.getKoin().get<ComplianceHandler>()
    }
}
