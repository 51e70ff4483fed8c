/*
 * Routes eight promotion operations through one private post helper. Each callback method launches
 * a coroutine on the class's own scope, awaits the matching suspend form and passes getOrNull() to
 * onResult, which drops the ApiError. Each suspend form only chooses the banner or popup base
 * path, an endpoint key, a log name and a response serializer. The helper resolves the URL, sends
 * the body and reads the reply with a size cap. It then maps status, empty body, decode failure,
 * timeout and I/O failure to distinct ApiError kinds. Shared state is limited to json and scope,
 * and no call order is required.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerResponse
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerResponse
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerResponse
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerResponse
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
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Backend calls for promo banners (`/api/promotion/banner/`) and popup promotions
 * (`/api/promotion/popup/`). Each op POSTs its request as JSON with a fresh Idempotency-Key; the
 * callback forms run on the owned [scope] and call onResult with null on failure, the `*Async` forms
 * return a [Result] carrying an [ApiError] on failure.
 */
class PromotionNetwork : IPromotionNetwork {

    /**
     * App-wide Json settings used for every 2xx decode; whether unknown or missing fields make
     * decoding fail depends on how AppJson configures it.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others; uncaught throwables go to
     * the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PromotionNetwork")
    )

    /**
     * Returns at once, and onResult runs later on a Dispatchers.Default thread, so callers that
     * touch UI must switch threads themselves.
     */
    override fun createBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse?) -> Unit) {
        scope.launch { onResult(createBannerAsync(request).getOrNull()) }
    }

    /**
     * post catches every throwable except cancellation, so onResult is called with null on failure
     * and is skipped only if the coroutine is cancelled first.
     */
    override fun updateBanner(request: UpdatePromoBannerRequest, onResult: (UpdatePromoBannerResponse?) -> Unit) {
        scope.launch { onResult(updateBannerAsync(request).getOrNull()) }
    }

    override fun retrieveBanners(request: RetrievePromoBannerRequest, onResult: (RetrievePromoBannerResponse?) -> Unit) {
        scope.launch { onResult(retrieveBannersAsync(request).getOrNull()) }
    }

    override fun deleteBanner(request: DeletePromoBannerRequest, onResult: (DeletePromoBannerResponse?) -> Unit) {
        scope.launch { onResult(deleteBannerAsync(request).getOrNull()) }
    }

    override fun createPopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse?) -> Unit) {
        scope.launch { onResult(createPopupAsync(request).getOrNull()) }
    }

    override fun updatePopup(request: UpdatePopupPromotionRequest, onResult: (UpdatePopupPromotionResponse?) -> Unit) {
        scope.launch { onResult(updatePopupAsync(request).getOrNull()) }
    }

    override fun retrievePopups(request: RetrievePopupPromotionRequest, onResult: (RetrievePopupPromotionResponse?) -> Unit) {
        scope.launch { onResult(retrievePopupsAsync(request).getOrNull()) }
    }

    override fun deletePopup(request: DeletePopupPromotionRequest, onResult: (DeletePopupPromotionResponse?) -> Unit) {
        scope.launch { onResult(deletePopupAsync(request).getOrNull()) }
    }

    /**
     * The endpoint key picks the operation under the base path; the op string only labels log
     * lines.
     */
    suspend fun createBannerAsync(request: CreatePromoBannerRequest): Result<CreatePromoBannerResponse> =
        post(BANNER, "CREATE_BANNER", "createBanner", request, CreatePromoBannerResponse.serializer())

    suspend fun updateBannerAsync(request: UpdatePromoBannerRequest): Result<UpdatePromoBannerResponse> =
        post(BANNER, "UPDATE_BANNER", "updateBanner", request, UpdatePromoBannerResponse.serializer())

    /**
     * Retrieval is a POST too, so its filters travel in the JSON body and it also gets an
     * Idempotency-Key.
     */
    suspend fun retrieveBannersAsync(request: RetrievePromoBannerRequest): Result<RetrievePromoBannerResponse> =
        post(BANNER, "RETRIEVE_BANNERS", "retrieveBanners", request, RetrievePromoBannerResponse.serializer())

    suspend fun deleteBannerAsync(request: DeletePromoBannerRequest): Result<DeletePromoBannerResponse> =
        post(BANNER, "DELETE_BANNER", "deleteBanner", request, DeletePromoBannerResponse.serializer())

    /**
     * Popup operations mirror the banner ones and differ only in the POPUP base path and their
     * keys.
     */
    suspend fun createPopupAsync(request: CreatePopupPromotionRequest): Result<CreatePopupPromotionResponse> =
        post(POPUP, "CREATE_POPUP", "createPopup", request, CreatePopupPromotionResponse.serializer())

    suspend fun updatePopupAsync(request: UpdatePopupPromotionRequest): Result<UpdatePopupPromotionResponse> =
        post(POPUP, "UPDATE_POPUP", "updatePopup", request, UpdatePopupPromotionResponse.serializer())

    suspend fun retrievePopupsAsync(request: RetrievePopupPromotionRequest): Result<RetrievePopupPromotionResponse> =
        post(POPUP, "RETRIEVE_POPUPS", "retrievePopups", request, RetrievePopupPromotionResponse.serializer())

    suspend fun deletePopupAsync(request: DeletePopupPromotionRequest): Result<DeletePopupPromotionResponse> =
        post(POPUP, "DELETE_POPUP", "deletePopup", request, DeletePopupPromotionResponse.serializer())

    /**
     * Sends [body] as JSON to [path] + [endpointKey] and decodes a 2xx body with [deserializer].
     * HTTP, transport and decode failures come back as a failed [Result] carrying an [ApiError];
     * cancellation is rethrown.
     */
    private suspend inline fun <reified B, T> post(
        path: String,
        endpointKey: String,
        op: String,
        body: B,
        deserializer: DeserializationStrategy<T>,
    ): Result<T> {
        // Used in log lines here and also passed to the body reader and the exception mapper.
        val tag = "PromotionNetwork"
        try {
            // B is reified so that setBody keeps the request's static type for serialization, and
            // only the inline modifier makes that possible.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, endpointKey)) {
                contentType(ContentType.Application.Json)
                // A new key is made on every invocation, so calling the same op twice sends two
                // different keys.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(body)
            }
            // Kept for the error mapping below and stored in ApiError.Server for blank or
            // undecodable 2xx bodies.
            val httpCode = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body.
            val responseBody = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // isSuccess covers 200 through 299 only. A 201 goes on to decoding, while a 304 or 404
            // is mapped from its body by apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, fails here as
            // empty_response and never reaches the decoder.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                val decoded = json.decodeFromString(deserializer, responseBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the broader catches, above all Throwable, so a cancelled caller
            // sees cancellation instead of a network_error Result.
            throw e
        } catch (e: ResponseException) {
            // Covers a client that itself throws on a non-2xx status instead of returning the
            // response; the mapper builds the ApiError from the exception.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Ahead of IOException, which Ktor's timeout exception extends.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // Connection failures such as an unknown host or a reset socket are IOExceptions and
            // end up here as network_error.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Any other failure, such as the request body failing to serialize inside setBody, is
            // also reported as network_error, so that code alone does not prove the network itself
            // failed.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /**
         * Base paths handed with each endpoint key to SeldaroConfig.getRestApiEndPointFor; one of
         * these plus a key addresses each operation.
         */
        private const val BANNER = "/api/promotion/banner/"
        private const val POPUP = "/api/promotion/popup/"

        /** Resolves from the global Koin container. */
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get()
    }
}
