/*
 * Exercises data exports, deletion requests and consent records through the compliance client,
 * then looks them up through the handler. The handler sees only what has been emitted into
 * ComplianceRepository, so the test emits the retrieved lists before each lookup. Failures show up
 * in two ways: the *Async forms return a failed Result carrying ApiError.Server with the status,
 * and the callback forms pass null.
 */
package com.seldaro.commerce.feature.compliance

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.compliance.handler.ComplianceHandler
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.model.ConsentType
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ComplianceJobTest {
    init { TestStart.ensure() }

    private val network = ComplianceNetwork.shared()
    private val repository = ComplianceRepository.shared()
    private val handler = ComplianceHandler.shared()

    @Test
    fun `exports, deletions and consents go through the backend and are found through the handler`() = runBlocking {
        // The callback's response carries the new export as its payload. The !! operators fail the
        // test if either is null.
        val export = awaitCallback<CreateDataExportResponse?> { network.createExport(CreateDataExportRequest("u-exp", "business-1"), it) }!!.payload!!
        repository.emitExportRequests(network.retrieveExportsAsync(RetrieveDataExportRequest("u-exp", "business-1")).getOrThrow().payload)
        assertEquals("PENDING", handler.findExportById(export.id)?.status)
        // Downloading returns a record equal to the one creation returned.
        assertEquals(export, network.downloadExportAsync(DownloadDataExportRequest(export.id)).getOrThrow().payload)

        val deletion = network.createDeletionAsync(CreateDataDeletionRequest("u-exp", "business-1", "leaving")).getOrThrow().payload!!
        // Cancelling a pending deletion returns it with status CANCELLED.
        assertEquals("CANCELLED", network.cancelDeletionAsync(CancelDataDeletionRequest(deletion.id)).getOrThrow().payload?.status)

        network.grantConsentAsync(GrantConsentRequest("u-exp", "business-1", ConsentType.ANALYTICS)).getOrThrow()
        // Granting and then revoking the same type leaves one record with granted false, not two
        // records.
        network.revokeConsentAsync(RevokeConsentRequest("u-exp", "business-1", ConsentType.ANALYTICS)).getOrThrow()
        repository.emitConsentRecords(network.retrieveConsentsAsync(RetrieveConsentRequest("u-exp", "business-1")).getOrThrow().payload)
        assertEquals(listOf(false), handler.consentRecords.value.map { it.granted })
        // The lookup matches by user and type name. MARKETING was never granted, so there is no
        // record for it.
        assertEquals(false, handler.findConsentByType("u-exp", "ANALYTICS")?.granted)
        assertNull(handler.findConsentByType("u-exp", "MARKETING"))
    }

    @Test
    fun `an unknown export fails with the server's status, and an empty id finds nothing`() = runBlocking {
        assertEquals(404, assertIs<ApiError.Server>(network.downloadExportAsync(DownloadDataExportRequest("nope")).exceptionOrNull()).status)
        // The repository holds an export whose id is empty, yet findExportById with an empty id
        // still returns null.
        repository.emitExportRequests(listOf(com.seldaro.core.feature.compliance.model.DataExportRequest(id = "")))
        assertNull(handler.findExportById(""))
    }

    @Test
    fun `downloading an unknown export calls back with null`() = runBlocking {
        // The callback form turns the same unknown-export failure into a null response.
        assertNull(awaitCallback { network.downloadExport(DownloadDataExportRequest("nope"), it) })
    }
}
