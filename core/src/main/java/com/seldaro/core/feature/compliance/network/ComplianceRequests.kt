/*
 * Request and response bodies for data export, data deletion and consent calls. Export and
 * deletion each have a create call, a list call and a per-request action (download or cancel)
 * keyed by id and businessId. Consent is granted or revoked by user, business and ConsentType.
 * List responses default to an empty list, so a body without a payload decodes as no records.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.ConsentType
import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.serialization.Serializable

/**
 * format defaults to JSON when the caller gives none.
 */
@Serializable
data class CreateDataExportRequest(val userId: String = "", val businessId: String = "", val format: String = "JSON")

@Serializable
data class CreateDataExportResponse(val status: String = "", val message: String = "", val payload: DataExportRequest? = null)

@Serializable
data class RetrieveDataExportRequest(val userId: String = "", val businessId: String = "")

@Serializable
data class RetrieveDataExportResponse(val status: String = "", val message: String = "", val payload: List<DataExportRequest> = emptyList())

/**
 * The payload is the DataExportRequest record, which has no file field of its own.
 */
@Serializable
data class DownloadDataExportRequest(val id: String = "", val businessId: String = "")

@Serializable
data class DownloadDataExportResponse(val status: String = "", val message: String = "", val payload: DataExportRequest? = null)

@Serializable
data class CreateDataDeletionRequest(val userId: String = "", val businessId: String = "", val reason: String = "")

@Serializable
data class CreateDataDeletionResponse(val status: String = "", val message: String = "", val payload: DataDeletionRequest? = null)

@Serializable
data class RetrieveDataDeletionRequest(val userId: String = "", val businessId: String = "")

@Serializable
data class RetrieveDataDeletionResponse(val status: String = "", val message: String = "", val payload: List<DataDeletionRequest> = emptyList())

/**
 * Names the deletion request by its own id, not by the user.
 */
@Serializable
data class CancelDataDeletionRequest(val id: String = "", val businessId: String = "")

@Serializable
data class CancelDataDeletionResponse(val status: String = "", val message: String = "", val payload: DataDeletionRequest? = null)

/**
 * consentType defaults to MARKETING, so a grant built without one targets marketing consent.
 */
@Serializable
data class GrantConsentRequest(val userId: String = "", val businessId: String = "", val consentType: ConsentType = ConsentType.MARKETING)

@Serializable
data class GrantConsentResponse(val status: String = "", val message: String = "", val payload: ConsentRecord? = null)

/**
 * Same fields and the same MARKETING default as GrantConsentRequest.
 */
@Serializable
data class RevokeConsentRequest(val userId: String = "", val businessId: String = "", val consentType: ConsentType = ConsentType.MARKETING)

@Serializable
data class RevokeConsentResponse(val status: String = "", val message: String = "", val payload: ConsentRecord? = null)

@Serializable
data class RetrieveConsentRequest(val userId: String = "", val businessId: String = "")

@Serializable
data class RetrieveConsentResponse(val status: String = "", val message: String = "", val payload: List<ConsentRecord> = emptyList())
