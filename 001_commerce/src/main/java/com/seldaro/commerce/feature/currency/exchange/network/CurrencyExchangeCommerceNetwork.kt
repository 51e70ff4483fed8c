/*
 * Sends currency-exchange-rate and multi-currency-config operations to the REST backend through
 * one generic post helper. Each *Async method picks a base path and an operation name, wraps bare
 * arguments in a small private serializable type, and returns post's Result. Each callback method
 * launches that *Async call on the class's own scope and turns a failed Result into a "FAILURE"
 * reply. post builds the URL from SeldaroConfig, sends JSON with an Idempotency-Key header, and
 * maps every outcome, including transport errors, to a Result. The only state the calls share is
 * the JSON decoder and the coroutine scope.
 */
package com.seldaro.commerce.feature.currency.exchange.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyResponse
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.DeleteExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateListResponse
import com.seldaro.core.feature.currency.exchange.network.ExchangeRateResponse
import com.seldaro.core.feature.currency.exchange.network.MultiCurrencyConfigResponse
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest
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
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Exchange rates under `/api/currency/exchange/`, the multi-currency config under
 * `/api/currency/config/`. The callback forms always call onResult once: with the decoded reply, or
 * on failure with a reply of status "FAILURE" whose message is the [ApiError]'s, so a caller can
 * end its loading state either way. The `*Async` forms hand back the [ApiError] itself.
 */
class CurrencyExchangeCommerceNetwork : ICurrencyExchangeCommerceNetwork {

    /**
     * TAG labels every log line and is also passed to the shared body reader, the error mapper and
     * the scope's exception handler; the two paths are base paths that getRestApiEndPointFor
     * combines with each operation name.
     */
    companion object {
        private const val TAG = "CurrencyExchangeCommerceNetwork"
        private const val RATES = "/api/currency/exchange/"
        private const val CONFIG = "/api/currency/config/"

        /**
         * Resolves the instance from Koin's global container; Koin throws if no definition for
         * this class is registered, and whether repeated calls return one instance depends on that
         * definition.
         */
        fun shared(): CurrencyExchangeCommerceNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Decodes 2xx bodies in post; any exception from this decode becomes a decode_error failure
     * carrying the HTTP status.
     */
    val json: Json = AppJson.json

    /**
     * Wraps the id so delete_rate receives a JSON object such as {"id":"r1"} rather than a bare
     * string.
     */
    @Serializable
    private data class RateIdRequest(val id: String)

    /**
     * Body for get_rate, for example {"fromCurrency":"USD","toCurrency":"EUR"}.
     */
    @Serializable
    private data class RatePairRequest(val fromCurrency: String, val toCurrency: String)

    /**
     * listRatesAsync sends its baseCurrency argument under the field name fromCurrency; a null is
     * passed through as is.
     */
    @Serializable
    private data class RateListRequest(val fromCurrency: String?)

    /**
     * Body for get_config, carrying only the business id.
     */
    @Serializable
    private data class BusinessRequest(val businessId: String)

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and its other calls;
     * Dispatchers.Default means every onResult below runs on a background thread, so UI callers
     * must switch threads themselves; an exception thrown by onResult reaches the logging handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Returns at once without waiting; the other eight callback methods follow the same pattern. A
     * failure's null message becomes "", so a timeout yields ConvertCurrencyResponse("FAILURE",
     * <timeout message>).
     */
    override fun convert(request: ConvertCurrencyRequest, onResult: (ConvertCurrencyResponse) -> Unit) {
        scope.launch { onResult(convertAsync(request).getOrElse { ConvertCurrencyResponse("FAILURE", it.message ?: "") }) }
    }

    override fun createRate(request: CreateExchangeRateRequest, onResult: (ExchangeRateResponse) -> Unit) {
        scope.launch { onResult(createRateAsync(request).getOrElse { ExchangeRateResponse("FAILURE", it.message ?: "") }) }
    }

    override fun updateRate(request: UpdateExchangeRateRequest, onResult: (ExchangeRateResponse) -> Unit) {
        scope.launch { onResult(updateRateAsync(request).getOrElse { ExchangeRateResponse("FAILURE", it.message ?: "") }) }
    }

    /**
     * Callers pass only the id; deleteRateAsync wraps it in RateIdRequest.
     */
    override fun deleteRate(id: String, onResult: (DeleteExchangeRateResponse) -> Unit) {
        scope.launch { onResult(deleteRateAsync(id).getOrElse { DeleteExchangeRateResponse("FAILURE", it.message ?: "") }) }
    }

    override fun getRate(fromCurrency: String, toCurrency: String, onResult: (ExchangeRateResponse) -> Unit) {
        scope.launch { onResult(getRateAsync(fromCurrency, toCurrency).getOrElse { ExchangeRateResponse("FAILURE", it.message ?: "") }) }
    }

    /**
     * A null baseCurrency goes through unchanged to listRatesAsync.
     */
    override fun listRates(baseCurrency: String?, onResult: (ExchangeRateListResponse) -> Unit) {
        scope.launch { onResult(listRatesAsync(baseCurrency).getOrElse { ExchangeRateListResponse("FAILURE", it.message ?: "") }) }
    }

    override fun createConfig(request: CreateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse) -> Unit) {
        scope.launch { onResult(createConfigAsync(request).getOrElse { MultiCurrencyConfigResponse("FAILURE", it.message ?: "") }) }
    }

    override fun updateConfig(request: UpdateMultiCurrencyConfigRequest, onResult: (MultiCurrencyConfigResponse) -> Unit) {
        scope.launch { onResult(updateConfigAsync(request).getOrElse { MultiCurrencyConfigResponse("FAILURE", it.message ?: "") }) }
    }

    override fun getConfig(businessId: String, onResult: (MultiCurrencyConfigResponse) -> Unit) {
        scope.launch { onResult(getConfigAsync(businessId).getOrElse { MultiCurrencyConfigResponse("FAILURE", it.message ?: "") }) }
    }

    /**
     * Res is inferred from the declared return type, so each wrapper fixes what post decodes the
     * body into.
     */
    suspend fun convertAsync(request: ConvertCurrencyRequest): Result<ConvertCurrencyResponse> =
        post(RATES, "convert", request)

    suspend fun createRateAsync(request: CreateExchangeRateRequest): Result<ExchangeRateResponse> =
        post(RATES, "create_rate", request)

    suspend fun updateRateAsync(request: UpdateExchangeRateRequest): Result<ExchangeRateResponse> =
        post(RATES, "update_rate", request)

    suspend fun deleteRateAsync(id: String): Result<DeleteExchangeRateResponse> =
        post(RATES, "delete_rate", RateIdRequest(id))

    suspend fun getRateAsync(fromCurrency: String, toCurrency: String): Result<ExchangeRateResponse> =
        post(RATES, "get_rate", RatePairRequest(fromCurrency, toCurrency))

    suspend fun listRatesAsync(baseCurrency: String?): Result<ExchangeRateListResponse> =
        post(RATES, "list_rates", RateListRequest(baseCurrency))

    suspend fun createConfigAsync(request: CreateMultiCurrencyConfigRequest): Result<MultiCurrencyConfigResponse> =
        post(CONFIG, "create", request)

    suspend fun updateConfigAsync(request: UpdateMultiCurrencyConfigRequest): Result<MultiCurrencyConfigResponse> =
        post(CONFIG, "update", request)

    suspend fun getConfigAsync(businessId: String): Result<MultiCurrencyConfigResponse> =
        post(CONFIG, "get_config", BusinessRequest(businessId))

    /**
     * POSTs [request] with a fresh Idempotency-Key and decodes a 2xx body as [Res]. The catch
     * order is the siblings': cancellation rethrown, then client-raised HTTP errors, timeouts
     * (an IOException subtype, so ahead of it), I/O, and anything else as a network failure.
     */
    private suspend inline fun <reified Req, reified Res> post(path: String, operation: String, request: Req): Result<Res> {
        // Generated once per post call, before the request is built, and sent as the
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // A non-2xx reply may come back either as a response, checked below, or as a thrown
            // ResponseException, depending on how the client is configured; both lead to an
            // ApiError.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, operation)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is kept for the ApiError built on each path below.
            val code = response.status.value
            // getOrElse is inline, so this return leaves post itself: a failed or over-cap read
            // ends the call with that failure before any status check.
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a 500 with an empty body becomes an HTTP
            // error from apiErrorForErrorBody, not empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                // This inner try keeps decode failures apart from transport failures, so they
                // become decode_error with the status rather than network_error.
                try {
                    Result.success(json.decodeFromString<Res>(body)).also { SeldaroLogger.d(TAG, "$operation: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            // The fallback text is used only when the timeout exception carries no message.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable becomes an ApiError.Network("network_error", ...) with the same
            // fallback-message rule as the I/O case.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
