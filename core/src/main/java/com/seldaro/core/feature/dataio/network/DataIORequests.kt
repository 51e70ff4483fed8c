/*
 * Bodies for starting record imports and exports for a business and for polling their jobs. A
 * create call returns the job as its payload. GetJobStatusRequest serves both import and export
 * polling, and the matching status response carries the job again.
 */
package com.seldaro.core.feature.dataio.network

import kotlinx.serialization.Serializable

/** An import of a file of records (products, customers, ...) into a business. */
@Serializable
data class ImportJob(
    val id: String? = null,
    val businessId: String = "",
    val entityType: String = "",
    val format: String = "",
    val fileUrl: String = "",
)

/** An export of a business's records to a file. */
@Serializable
data class ExportJob(
    val id: String? = null,
    val businessId: String = "",
    val entityType: String = "",
    val format: String = "",
)

/**
 * Points to a file by fileUrl; this body does not carry the file content itself.
 */
@Serializable
data class CreateImportRequest(
    val businessId: String = "",
    val entityType: String = "",
    val format: String = "",
    val fileUrl: String = "",
)

@Serializable
data class CreateImportResponse(val status: String = "", val message: String = "", val payload: ImportJob? = null)

@Serializable
data class CreateExportRequest(
    val businessId: String = "",
    val entityType: String = "",
    val format: String = "",
)

@Serializable
data class CreateExportResponse(val status: String = "", val message: String = "", val payload: ExportJob? = null)

/**
 * jobId is the id from an ImportJob or ExportJob payload.
 */
@Serializable
data class GetJobStatusRequest(val jobId: String = "", val businessId: String = "")

/**
 * Its status is the envelope's; ImportJob has no state field of its own.
 */
@Serializable
data class ImportJobStatusResponse(val status: String = "", val message: String = "", val payload: ImportJob? = null)

@Serializable
data class ExportJobStatusResponse(val status: String = "", val message: String = "", val payload: ExportJob? = null)
