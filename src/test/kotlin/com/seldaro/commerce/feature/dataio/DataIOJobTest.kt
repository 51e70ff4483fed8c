/*
 * Tests drive the shared data import/export network client against the test backend. An import and
 * an export are created, then looked up by their job id, and the stored payload must equal the one
 * returned on creation. An unknown job id shows both ways a failure is reported: the Async form
 * yields a failed Result holding ApiError.Server with the HTTP status, and the callback form
 * receives null.
 */
package com.seldaro.commerce.feature.dataio

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.CreateImportResponse
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.feature.dataio.network.ImportJobStatusResponse
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DataIOJobTest {
    /**
     * Init blocks and property initialisers run in declaration order, so TestStart.ensure() runs
     * before DataIONetwork.shared() is fetched below.
     */
    init { TestStart.ensure() }

    private val network = DataIONetwork.shared()

    @Test
    fun `an import and an export are created and their status looked up by job id`() = runBlocking {
        // The !! on the response and on payload.id makes a missing response fail the test at once,
        // instead of at a later assertion.
        val import = awaitCallback<CreateImportResponse?> { network.createImport(CreateImportRequest("business-1", "PRODUCT", "CSV", "file:///p.csv"), it) }!!
        val status = awaitCallback<ImportJobStatusResponse?> { network.getImportJobStatus(GetJobStatusRequest(import.payload!!.id!!), it) }!!
        assertEquals(import.payload, status.payload)

        val export = network.createExportAsync(CreateExportRequest("business-1", "CUSTOMER", "XLSX")).getOrThrow().payload!!
        assertEquals(export, network.getExportJobStatusAsync(GetJobStatusRequest(export.id!!)).getOrThrow().payload)
    }

    @Test
    fun `the status of an unknown job is a server error carrying the http status`() = runBlocking {
        val error = network.getImportJobStatusAsync(GetJobStatusRequest("no-such-job")).exceptionOrNull()
        assertEquals(404, assertIs<ApiError.Server>(error).status)
        // The callback form hears null.
        assertNull(awaitCallback { network.getImportJobStatus(GetJobStatusRequest("no-such-job"), it) })
    }
}
