package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateExportResponse
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.CreateImportResponse
import com.seldaro.core.feature.dataio.network.ExportJobStatusResponse
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.feature.dataio.network.ImportJobStatusResponse

/**
 * Callback-based data import and export routes. Each call hands its response to onResult rather
 * than returning it, or null on failure.
 */
interface IDataIONetwork {

    // Import

    fun createImport(
        request: CreateImportRequest,
        onResult: (CreateImportResponse?) -> Unit
    )

    // Export

    fun createExport(
        request: CreateExportRequest,
        onResult: (CreateExportResponse?) -> Unit
    )

    // Status

    fun getImportJobStatus(
        request: GetJobStatusRequest,
        onResult: (ImportJobStatusResponse?) -> Unit
    )

    /**
     * Import and export status share GetJobStatusRequest; only the response type differs.
     */
    fun getExportJobStatus(
        request: GetJobStatusRequest,
        onResult: (ExportJobStatusResponse?) -> Unit
    )
}
