/*
 * Wraps the document backend as one private suspending helper and a set of thin typed entry
 * points. Each public method fixes a path segment and an action name, then hands its request and
 * callback to post. post builds the endpoint from SeldaroConfig, attaches a newly made
 * Idempotency-Key, sends the body as JSON through the shared client inside safeApiCall, and
 * reports the outcome. The only state is the shared AppJson instance and the log tag, so calls
 * need no particular order.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.document.model.DocumentConfig
import com.seldaro.core.feature.document.model.DocumentTemplate
import com.seldaro.core.feature.document.model.GeneratedDocument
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
import kotlinx.serialization.json.Json

/**
 * Document configs, templates and generation: every call is a POST to `/api/document/` (configs
 * under `config/`, templates under `template/`) plus an action. Each hands the decoded reply to
 * onResult, or null on any failure (logged).
 */
class DocumentNetwork {

    private val json: Json = AppJson.json

    /**
     * Inline with reified types so that Res reaches safeApiCall as the full generic type, such as
     * DocumentResponse<List<DocumentConfig>>, and setBody can pick the serializer for Req; the
     * public wrappers are ordinary functions that delegate here.
     */
    private suspend inline fun <reified Req : Any, reified Res> post(path: String, action: String, request: Req, onResult: (Res?) -> Unit) {
        // Made once per invocation, before the request is built; callers cannot supply their own
        // key.
        val key = IdempotencyKey.fresh()
        // path is empty for the generation calls, so those sit directly under /api/document/,
        // while configs and templates add their own segment.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/document/$path", action)
        // The log label is path plus action: "config/" with "CREATE" gives "config/CREATE", and ""
        // with "GENERATE" gives just "GENERATE".
        val result = safeApiCall<Res>(TAG, "$path$action", json) {
            seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        }
        // Only failures are logged, with the same label; a success passes straight to the
        // callback.
        result.exceptionOrNull()?.let { SeldaroLogger.e(TAG, "$path$action failed: ${it.message}", it) }
        // A null here stands for any failure, so the caller cannot tell a network error from a
        // decoding error.
        onResult(result.getOrNull())
    }

    /**
     * RETRIEVE answers a list of configs, while create, update and delete each answer a single
     * config.
     */
    suspend fun retrieveConfig(request: RetrieveDocumentConfigRequest, onResult: (DocumentResponse<List<DocumentConfig>>?) -> Unit) =
        post("config/", "RETRIEVE", request, onResult)

    suspend fun createConfig(request: CreateDocumentConfigRequest, onResult: (DocumentResponse<DocumentConfig>?) -> Unit) =
        post("config/", "CREATE", request, onResult)

    suspend fun updateConfig(request: UpdateDocumentConfigRequest, onResult: (DocumentResponse<DocumentConfig>?) -> Unit) =
        post("config/", "UPDATE", request, onResult)

    suspend fun deleteConfig(request: DeleteDocumentConfigRequest, onResult: (DocumentResponse<DocumentConfig>?) -> Unit) =
        post("config/", "DELETE", request, onResult)

    /**
     * The listing action is RETRIEVE_ALL under template/, not RETRIEVE as it is for configs.
     */
    suspend fun retrieveAllTemplates(request: RetrieveAllDocumentTemplatesRequest, onResult: (DocumentResponse<List<DocumentTemplate>>?) -> Unit) =
        post("template/", "RETRIEVE_ALL", request, onResult)

    suspend fun createTemplate(request: CreateDocumentTemplateRequest, onResult: (DocumentResponse<DocumentTemplate>?) -> Unit) =
        post("template/", "CREATE", request, onResult)

    suspend fun updateTemplate(request: UpdateDocumentTemplateRequest, onResult: (DocumentResponse<DocumentTemplate>?) -> Unit) =
        post("template/", "UPDATE", request, onResult)

    suspend fun deleteTemplate(request: DeleteDocumentTemplateRequest, onResult: (DocumentResponse<DocumentTemplate>?) -> Unit) =
        post("template/", "DELETE", request, onResult)

    /**
     * GENERATE and RETRIEVE answer one document; RETRIEVE_ALL answers a list.
     */
    suspend fun generate(request: GenerateDocumentRequest, onResult: (DocumentResponse<GeneratedDocument>?) -> Unit) =
        post("", "GENERATE", request, onResult)

    suspend fun retrieveGenerated(request: RetrieveGeneratedDocumentRequest, onResult: (DocumentResponse<GeneratedDocument>?) -> Unit) =
        post("", "RETRIEVE", request, onResult)

    suspend fun retrieveAllGenerated(request: RetrieveAllGeneratedDocumentsRequest, onResult: (DocumentResponse<List<GeneratedDocument>>?) -> Unit) =
        post("", "RETRIEVE_ALL", request, onResult)

    companion object {
        private const val TAG = "DocumentNetwork"
    }
}
