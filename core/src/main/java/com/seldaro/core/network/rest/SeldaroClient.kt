package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The tenant the client talks for; sent as `X-App-Id`. */
object SeldaroClientConfig {
    @Volatile
    var appId: String = System.getProperty("seldaro.app.id") ?: System.getenv("SELDARO_APP_ID") ?: ""
}

/** The one HTTP client of the library: JSON bodies, timeouts, no exception on a non-2xx status. */
@get:JvmName("seldaroClientInstance")
val seldaroClient: HttpClient by lazy {
    HttpClient(CIO) {
        expectSuccess = false
        install(ContentNegotiation) { json(AppJson.json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        defaultRequest { header("X-App-Id", SeldaroClientConfig.appId) }
    }
}

fun getSeldaroClient(): HttpClient = seldaroClient

/** Base of the network classes: the decoder they share. */
open class BaseNetwork {
    @get:JvmName("decoderJson")
    val decoder = AppJson.json

    fun getDecoder() = decoder
}

/** Replies larger than this are refused rather than read whole. */
const val MAX_RESPONSE_BYTES: Long = 4L * 1024 * 1024

/** Reads the body up to [MAX_RESPONSE_BYTES]; a larger or unreadable body is a failure. */
suspend fun readCappedResponseBody(response: HttpResponse, tag: String, fn: String): Result<String> =
    try {
        val bytes = response.bodyAsChannel().readRemaining(MAX_RESPONSE_BYTES + 1).readByteArray()
        if (bytes.size > MAX_RESPONSE_BYTES) {
            SeldaroLogger.e(tag, "$fn: response larger than $MAX_RESPONSE_BYTES bytes")
            Result.failure(
                ApiError.Server("response_too_large", "Response exceeds $MAX_RESPONSE_BYTES bytes", response.status.value)
            )
        } else {
            Result.success(bytes.decodeToString())
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        SeldaroLogger.e(tag, "$fn: reading the body failed: ${e.message}", e)
        Result.failure(ApiError.Network("read_error", e.message ?: "Response body could not be read", e))
    }

/**
 * Builds the error for a non-2xx reply from its status and body: the envelope's `code` (or
 * `status`) and `message` when the body carries them, else `http_<status>`.
 */
fun apiErrorForErrorBody(httpCode: Int, body: String?): ApiError {
    val envelope = body?.takeIf { it.isNotBlank() }?.let {
        runCatching { AppJson.json.parseToJsonElement(it) as? JsonObject }.getOrNull()
    }
    fun field(name: String) = (envelope?.get(name) as? JsonPrimitive)?.contentOrNull
    val code = field("code") ?: field("error") ?: field("status") ?: "http_$httpCode"
    val message = field("message") ?: body?.takeIf { it.isNotBlank() && envelope == null }?.take(200)
        ?: "HTTP $httpCode"
    return ApiError.Server(code, message, httpCode)
}

/** Maps a Ktor [ResponseException] (raised when a client validates statuses) to an [ApiError]. */
fun apiErrorForResponseException(e: ResponseException, tag: String, fn: String): ApiError {
    val status = e.response.status.value
    SeldaroLogger.e(tag, "$fn: HTTP $status", e)
    return ApiError.Server("http_$status", e.message ?: "HTTP $status", status)
}
