/*
 * Calls the email-marketing REST endpoints for templates, campaigns and subscribers. Each
 * suspending Async method hands one private post its path, a name for logs, and the request and
 * response serializers. post sends the JSON with a fresh idempotency key and turns every outcome
 * into a Result, mapping each failure to an ApiError kind. Each callback method launches its Async
 * twin on the class's own scope and passes the success value, or null, to onResult.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.DeleteMarketingTemplateRequest
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.feature.email.network.EmailCampaignStatsResponse
import com.seldaro.core.feature.email.network.EmailCampaignsResponse
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.EmailSubscribersResponse
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
import com.seldaro.core.feature.email.network.MarketingTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
import com.seldaro.core.feature.email.network.RetrieveMarketingTemplatesRequest
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import org.koin.mp.KoinPlatform

/**
 * Live HTTP implementation for email marketing (`/api/email-marketing/`): templates, campaigns and
 * subscribers. Same flow and error mapping as [EmailNetwork]; the callback forms hand null on any
 * failure.
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {
    /**
     * Used both to encode requests and to decode replies; it is the shared AppJson configuration.
     */
    internal val json = AppJson.json

    companion object {
        /**
         * Labels every log line and is passed to the shared helpers that read bodies and map
         * errors.
         */
        private const val TAG = "EmailMarketingNetwork"

        /**
         * Resolved from Koin on each call, so it works only after EmailMarketingNetwork has been
         * registered there.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the work runs on
     * Dispatchers.Default. Anything thrown inside a launch, including from a caller's onResult,
     * goes to the logging handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Returns at once, and onResult later runs on a Default dispatcher thread, not the caller's.
     * getOrNull drops the ApiError, so callers that need the reason should use the Async form.
     */
    override fun createTemplate(request: CreateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit) {
        scope.launch { onResult(createTemplateAsync(request).getOrNull()) }
    }

    override fun updateTemplate(request: UpdateMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit) {
        scope.launch { onResult(updateTemplateAsync(request).getOrNull()) }
    }

    override fun retrieveTemplates(request: RetrieveMarketingTemplatesRequest, onResult: (MarketingTemplatesResponse?) -> Unit) {
        scope.launch { onResult(retrieveTemplatesAsync(request).getOrNull()) }
    }

    override fun deleteTemplate(request: DeleteMarketingTemplateRequest, onResult: (MarketingTemplateResponse?) -> Unit) {
        scope.launch { onResult(deleteTemplateAsync(request).getOrNull()) }
    }

    override fun createCampaign(request: CreateEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit) {
        scope.launch { onResult(createCampaignAsync(request).getOrNull()) }
    }

    override fun sendCampaign(request: SendEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit) {
        scope.launch { onResult(sendCampaignAsync(request).getOrNull()) }
    }

    override fun retrieveCampaigns(request: RetrieveEmailCampaignsRequest, onResult: (EmailCampaignsResponse?) -> Unit) {
        scope.launch { onResult(retrieveCampaignsAsync(request).getOrNull()) }
    }

    override fun cancelCampaign(request: CancelEmailCampaignRequest, onResult: (EmailCampaignResponse?) -> Unit) {
        scope.launch { onResult(cancelCampaignAsync(request).getOrNull()) }
    }

    override fun getCampaignStats(request: RetrieveEmailCampaignStatsRequest, onResult: (EmailCampaignStatsResponse?) -> Unit) {
        scope.launch { onResult(getCampaignStatsAsync(request).getOrNull()) }
    }

    override fun subscribe(request: SubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit) {
        scope.launch { onResult(subscribeAsync(request).getOrNull()) }
    }

    override fun unsubscribe(request: UnsubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit) {
        scope.launch { onResult(unsubscribeAsync(request).getOrNull()) }
    }

    /**
     * The launched job is not kept or returned, so a caller cannot cancel a callback call once it
     * has started.
     */
    override fun retrieveSubscribers(request: RetrieveEmailSubscribersRequest, onResult: (EmailSubscribersResponse?) -> Unit) {
        scope.launch { onResult(retrieveSubscribersAsync(request).getOrNull()) }
    }

    /**
     * Each Async method fixes its path under /api/email-marketing/ and its serializers. For
     * example, this one posts to /api/email-marketing/template/create and decodes a
     * MarketingTemplateResponse.
     */
    suspend fun createTemplateAsync(request: CreateMarketingTemplateRequest) =
        post("template/create", "createTemplate", request, CreateMarketingTemplateRequest.serializer(), MarketingTemplateResponse.serializer())

    suspend fun updateTemplateAsync(request: UpdateMarketingTemplateRequest) =
        post("template/update", "updateTemplate", request, UpdateMarketingTemplateRequest.serializer(), MarketingTemplateResponse.serializer())

    suspend fun retrieveTemplatesAsync(request: RetrieveMarketingTemplatesRequest) =
        post("template/retrieve", "retrieveTemplates", request, RetrieveMarketingTemplatesRequest.serializer(), MarketingTemplatesResponse.serializer())

    /**
     * Deleting a template decodes the same MarketingTemplateResponse that create and update use.
     */
    suspend fun deleteTemplateAsync(request: DeleteMarketingTemplateRequest) =
        post("template/delete", "deleteTemplate", request, DeleteMarketingTemplateRequest.serializer(), MarketingTemplateResponse.serializer())

    suspend fun createCampaignAsync(request: CreateEmailCampaignRequest) =
        post("campaign/create", "createCampaign", request, CreateEmailCampaignRequest.serializer(), EmailCampaignResponse.serializer())

    suspend fun sendCampaignAsync(request: SendEmailCampaignRequest) =
        post("campaign/send", "sendCampaign", request, SendEmailCampaignRequest.serializer(), EmailCampaignResponse.serializer())

    suspend fun retrieveCampaignsAsync(request: RetrieveEmailCampaignsRequest) =
        post("campaign/retrieve", "retrieveCampaigns", request, RetrieveEmailCampaignsRequest.serializer(), EmailCampaignsResponse.serializer())

    suspend fun cancelCampaignAsync(request: CancelEmailCampaignRequest) =
        post("campaign/cancel", "cancelCampaign", request, CancelEmailCampaignRequest.serializer(), EmailCampaignResponse.serializer())

    /**
     * The log name getCampaignStats differs from the path campaign/stats; only the path reaches
     * the server.
     */
    suspend fun getCampaignStatsAsync(request: RetrieveEmailCampaignStatsRequest) =
        post("campaign/stats", "getCampaignStats", request, RetrieveEmailCampaignStatsRequest.serializer(), EmailCampaignStatsResponse.serializer())

    suspend fun subscribeAsync(request: SubscribeEmailRequest) =
        post("subscriber/subscribe", "subscribe", request, SubscribeEmailRequest.serializer(), EmailSubscriberResponse.serializer())

    suspend fun unsubscribeAsync(request: UnsubscribeEmailRequest) =
        post("subscriber/unsubscribe", "unsubscribe", request, UnsubscribeEmailRequest.serializer(), EmailSubscriberResponse.serializer())

    suspend fun retrieveSubscribersAsync(request: RetrieveEmailSubscribersRequest) =
        post("subscriber/retrieve", "retrieveSubscribers", request, RetrieveEmailSubscribersRequest.serializer(), EmailSubscribersResponse.serializer())

    /** POST `/api/email-marketing/<op>`: the flow every call above shares. */
    private suspend fun <Req, Res> post(
        op: String,
        method: String,
        request: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
    ): Result<Res> {
        // One fresh key per call, so a second call to the same method sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // URL building sits inside the try, so a failure there becomes a network_error Result
            // rather than an exception.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email-marketing/", op)
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The body is encoded here with the passed serializer and sent as a JSON string.
                setBody(json.encodeToString(requestSerializer, request))
            }
            val httpCode = response.status.value
            // A failed capped read is returned unchanged. Because getOrElse is inline, the return
            // inside it leaves post itself.
            val raw = response.readCappedResponseBody(TAG, method)
                .getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a 404 with an empty body still yields the
            // HTTP error built from code 404 and the raw text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // A 2xx reply with no content fails as empty_response. For example, a 204 with an
            // empty body gives empty_response carrying code 204.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoding has its own try, so a malformed 2xx body becomes decode_error with the real
            // status code instead of reaching the outer catches. Cancellation is let through
            // first, because the Exception catch would otherwise swallow it.
            val parsed = try {
                json.decodeFromString(responseSerializer, raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // If the client throws a ResponseException for an error status, the shared helper maps
            // it to an ApiError.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay above the IOException one. In Ktor, HttpRequestTimeoutException
            // extends IOException, so otherwise timeouts would be reported as network_error.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
