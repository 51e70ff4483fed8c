/*
 * Declares the callback-based calls for the compliance lifecycle: creating, listing and
 * downloading data exports; creating, listing and cancelling deletion requests; and granting,
 * revoking and listing consents. Each call takes a request object and hands its result to onResult
 * instead of returning it. The response type is nullable, so every caller must handle a null
 * result.
 */
package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.DownloadDataExportResponse
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportResponse
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentResponse

/**
 * Network contract for compliance lifecycle (exports, deletions, consent).
 */
public interface IComplianceNetwork {
    /**
     * Because the result arrives through onResult, code that runs after this call must not rely on
     * anything the callback is meant to produce.
     */
    public fun createExport(request: CreateDataExportRequest, onResult: (CreateDataExportResponse?) -> Unit)

    public fun retrieveExports(request: RetrieveDataExportRequest, onResult: (RetrieveDataExportResponse?) -> Unit)

    /**
     * Downloading an export is a separate call from retrieveExports, with its own request type, so
     * listing exports and fetching an export's content are distinct calls.
     */
    public fun downloadExport(request: DownloadDataExportRequest, onResult: (DownloadDataExportResponse?) -> Unit)

    public fun createDeletion(request: CreateDataDeletionRequest, onResult: (CreateDataDeletionResponse?) -> Unit)

    public fun retrieveDeletions(request: RetrieveDataDeletionRequest, onResult: (RetrieveDataDeletionResponse?) -> Unit)

    /**
     * Cancelling and revoking are separate calls with their own request and response types, not
     * flags on the create or grant requests.
     */
    public fun cancelDeletion(request: CancelDataDeletionRequest, onResult: (CancelDataDeletionResponse?) -> Unit)

    public fun grantConsent(request: GrantConsentRequest, onResult: (GrantConsentResponse?) -> Unit)

    public fun revokeConsent(request: RevokeConsentRequest, onResult: (RevokeConsentResponse?) -> Unit)

    public fun retrieveConsents(request: RetrieveConsentRequest, onResult: (RetrieveConsentResponse?) -> Unit)
}
