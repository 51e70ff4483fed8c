/*
 * Sends data export, deletion and consent requests to the compliance service. Each *Async method
 * names a resource segment and an action and calls the inline post. post builds the URL and sends
 * JSON with an Idempotency-Key, and leaves the request's error handling and the response mapping
 * to safeApiCall. Each callback method passes its *Async call to deliver, which runs it on the
 * private scope and reports a failure as null. The Json and the scope are the only state.
 */
package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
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
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * REST implementation of [IComplianceNetwork]: every call is a POST to `/api/compliance/<export|
 * deletion|consent>/` plus an action. The suspend *Async methods return a Result carrying an
 * ApiError; the callback methods run them on this class's scope and call back with null on
 * failure.
 */
class ComplianceNetwork : IComplianceNetwork {

    companion object {
        private const val TAG = "ComplianceNetwork"
        /**
         * Resolves through KoinPlatform's global Koin rather than through SeldaroKoin.
         */
        fun shared(): ComplianceNetwork = KoinPlatform.getKoin().get<ComplianceNetwork>()
    }

    /**
     * Handed to safeApiCall on every request.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling the others, the handler logs uncaught
     * errors, and callbacks run on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Example: path export and action CREATE give the endpoint for /api/compliance/export/ with
     * CREATE, and the log label export/CREATE.
     */
    private suspend inline fun <reified Req : Any, reified Res> post(path: String, action: String, request: Req): Result<Res> {
        // The key is made once, outside the block, so every run of the block sends this same key.
        val key = IdempotencyKey.fresh()
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/$path/", action)
        // The reified Res fixes what safeApiCall yields, so each *Async declaration decides the
        // response type; only success is logged here, and a failure is left as the Result from
        // safeApiCall.
        return safeApiCall<Res>(TAG, "$path/$action", json) {
            seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                // The request object is handed over as is; its JSON encoding depends on the
                // client's setup.
                setBody(request)
            }
        }.onSuccess { SeldaroLogger.d(TAG, "$path/$action: success") }
    }

    /**
     * Turns a suspend Result call into a callback: success gives the value, and any failure gives
     * null and drops the error.
     */
    private fun <T> deliver(onResult: (T?) -> Unit, call: suspend () -> Result<T>) {
        scope.launch { onResult(call().getOrNull()) }
    }

    /**
     * Export, deletion and consent each use one path segment; the action alone tells the server
     * which operation to run.
     */
    suspend fun createExportAsync(request: CreateDataExportRequest): Result<CreateDataExportResponse> = post("export", "CREATE", request)
    suspend fun retrieveExportsAsync(request: RetrieveDataExportRequest): Result<RetrieveDataExportResponse> = post("export", "RETRIEVE", request)
    suspend fun downloadExportAsync(request: DownloadDataExportRequest): Result<DownloadDataExportResponse> = post("export", "DOWNLOAD", request)
    suspend fun createDeletionAsync(request: CreateDataDeletionRequest): Result<CreateDataDeletionResponse> = post("deletion", "CREATE", request)
    suspend fun retrieveDeletionsAsync(request: RetrieveDataDeletionRequest): Result<RetrieveDataDeletionResponse> = post("deletion", "RETRIEVE", request)
    suspend fun cancelDeletionAsync(request: CancelDataDeletionRequest): Result<CancelDataDeletionResponse> = post("deletion", "CANCEL", request)
    /**
     * Grant and revoke go to the same consent path, with GRANT or REVOKE.
     */
    suspend fun grantConsentAsync(request: GrantConsentRequest): Result<GrantConsentResponse> = post("consent", "GRANT", request)
    suspend fun revokeConsentAsync(request: RevokeConsentRequest): Result<RevokeConsentResponse> = post("consent", "REVOKE", request)
    suspend fun retrieveConsentsAsync(request: RetrieveConsentRequest): Result<RetrieveConsentResponse> = post("consent", "RETRIEVE", request)

    /**
     * Each override returns as soon as deliver has launched, without waiting for the request.
     */
    override fun createExport(request: CreateDataExportRequest, onResult: (CreateDataExportResponse?) -> Unit) = deliver(onResult) { createExportAsync(request) }
    override fun retrieveExports(request: RetrieveDataExportRequest, onResult: (RetrieveDataExportResponse?) -> Unit) = deliver(onResult) { retrieveExportsAsync(request) }
    override fun downloadExport(request: DownloadDataExportRequest, onResult: (DownloadDataExportResponse?) -> Unit) = deliver(onResult) { downloadExportAsync(request) }
    override fun createDeletion(request: CreateDataDeletionRequest, onResult: (CreateDataDeletionResponse?) -> Unit) = deliver(onResult) { createDeletionAsync(request) }
    override fun retrieveDeletions(request: RetrieveDataDeletionRequest, onResult: (RetrieveDataDeletionResponse?) -> Unit) = deliver(onResult) { retrieveDeletionsAsync(request) }
    override fun cancelDeletion(request: CancelDataDeletionRequest, onResult: (CancelDataDeletionResponse?) -> Unit) = deliver(onResult) { cancelDeletionAsync(request) }
    override fun grantConsent(request: GrantConsentRequest, onResult: (GrantConsentResponse?) -> Unit) = deliver(onResult) { grantConsentAsync(request) }
    override fun revokeConsent(request: RevokeConsentRequest, onResult: (RevokeConsentResponse?) -> Unit) = deliver(onResult) { revokeConsentAsync(request) }
    override fun retrieveConsents(request: RetrieveConsentRequest, onResult: (RetrieveConsentResponse?) -> Unit) = deliver(onResult) { retrieveConsentsAsync(request) }
}
