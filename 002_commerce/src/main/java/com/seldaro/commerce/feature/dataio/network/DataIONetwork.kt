/*
 * Sends the data import and export calls to the REST API: creating an import job, creating an
 * export job, and reading the status of either kind of job. Each suspend Async method posts its
 * request as JSON with a fresh Idempotency-Key header and reads the response body through a shared
 * helper. It then turns the outcome into a Result whose failure side carries an error built by the
 * shared helpers or an ApiError built here. The four callback methods run the matching Async
 * method in a private coroutine scope and hand the caller either the success value or null. The
 * four Async methods share one flow and differ only in endpoint key, log name and the response
 * type decoded.
 */
package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Holds no per-request state: the only fields are the shared Json and the coroutine scope, and
 * every call works on local values, so one instance can serve overlapping calls.
 */
class DataIONetwork: IDataIONetwork {
    companion object {
        /**
         * Looks the instance up in Koin's global container on each call. Whether callers share one
         * object depends on how the module binds it, and Koin's get throws if no definition
         * exists.
         */
        fun shared() : DataIONetwork { return KoinPlatform.getKoin().get<DataIONetwork>() }
    }
    /**
     * Every 2xx body is decoded through this shared AppJson instance, so its settings decide which
     * bodies end as decode_error.
     */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or other pending calls. The
     * logging handler receives anything that escapes a launch, such as an exception thrown by a
     * caller's onResult. Work runs on Dispatchers.Default, so callbacks arrive on a background
     * thread, not the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("DataIONetwork"))
    override fun createImport(request: CreateImportRequest, onResult: (com.seldaro.core.feature.dataio.network.CreateImportResponse?) -> Unit) {
        // The call returns at once, and the result comes only through onResult. If the coroutine
        // is cancelled, createImportAsync rethrows and onResult is never called, so callers cannot
        // count on always hearing back.
        scope.launch {
            val result = createImportAsync(request)
            // On failure onResult gets null.
            onResult(
                result.getOrNull()
            )
        }
    }
    /**
     * Callback form of createExportAsync. Like createImport, it runs on the shared scope, delivers
     * null for any failure and skips the callback on cancellation.
     */
    override fun createExport(request: CreateExportRequest, onResult: (com.seldaro.core.feature.dataio.network.CreateExportResponse?) -> Unit) {
        scope.launch {
            val result = createExportAsync(request)
            // getOrNull drops the error, so a callback sees a 400 and a timeout alike as null.
            // Call createExportAsync directly to see the ApiError.
            onResult(
                result.getOrNull()
            )
        }
    }
    /**
     * Callback form of getImportJobStatusAsync, with the same callback behaviour as
     * createImport.
     */
    override fun getImportJobStatus(request: GetJobStatusRequest, onResult: (com.seldaro.core.feature.dataio.network.ImportJobStatusResponse?) -> Unit) {
        scope.launch {
            val result = getImportJobStatusAsync(request)
            onResult(
                result.getOrNull()
            )
        }
    }
    /**
     * Callback form of getExportJobStatusAsync, with the same callback behaviour as
     * createImport.
     */
    override fun getExportJobStatus(request: GetJobStatusRequest, onResult: (com.seldaro.core.feature.dataio.network.ExportJobStatusResponse?) -> Unit) {
        scope.launch {
            val result = getExportJobStatusAsync(request)
            onResult(
                result.getOrNull()
            )
        }
    }
    /**
     * Returns Result.success with the decoded CreateImportResponse only for a 2xx status with a
     * non-blank body that decodes. Every other outcome, thrown transport errors included, becomes
     * Result.failure, while cancellation is rethrown rather than wrapped.
     */
    suspend fun createImportAsync(request: CreateImportRequest): Result<com.seldaro.core.feature.dataio.network.CreateImportResponse> {
        // Created once per call and before the try, so every invocation, even with an identical
        // request, goes out under its own key. A caller who repeats a call gets a new key, not the
        // old one.
        val __idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        val method = "createImport"
        val logTag = "DataIONetwork"
        val jsonInstance = this.json
        return try {
            val seldaroClient = com.seldaro.core.network.rest.seldaroClient
            // The endpoint is resolved on every call from the shared config by the "/api/data/"
            // base and the CREATE_IMPORT key, so a config change applies to the next request.
            val urlString = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/data/", "CREATE_IMPORT")
            
            val client = seldaroClient
            val responseData = client.post(urlString) {
                contentType(ContentType.Application.Json)
                // The header value is the key made above, and it is the only per-call header set
                // here besides the content type.
                header("Idempotency-Key", __idempotencyKey)
                setBody(request)
            }
            
            val httpStatusCode = responseData.status.value
            
            // The body is read before the status is checked, so an error status can still hand its
            // body to apiErrorForErrorBody below.
            val rawBodyMaybe = com.seldaro.core.network.rest.readCappedResponseBody(
                responseData,
                logTag,
                method
            )
            // onFailure is inline, so this return leaves createImportAsync itself with the
            // helper's failure. getOrThrow on the next line runs only when reading succeeded.
            rawBodyMaybe.onFailure { return Result.failure(it) }
            val rawBody = rawBodyMaybe.getOrThrow()
            
            // For example, a 404 with a JSON error body fails here with whatever
            // apiErrorForErrorBody builds from 404 and that body, and the blank and decode checks
            // are skipped.
            if (!responseData.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: HTTP error (${httpStatusCode})")
                return Result.failure(com.seldaro.core.network.rest.apiErrorForErrorBody(httpStatusCode, rawBody))
            }
            // Reached only for a 2xx status. A 204 with no body, or a 200 whose body is only
            // whitespace, fails as Server empty_response carrying that status instead of reaching
            // the decoder.
            if (rawBody.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: blank response body")
                return Result.failure(com.seldaro.core.error.ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    status = httpStatusCode
                ))
            }
            // Decode errors are caught here, inside the outer try. A malformed 2xx body is then
            // reported as Server decode_error with the real status rather than falling through to
            // the generic Network mapping.
            try {
                val jsonResponse = jsonInstance.decodeFromString(com.seldaro.core.feature.dataio.network.CreateImportResponse.serializer(), rawBody)
                com.seldaro.core.log.SeldaroLogger.d(logTag, "${method}: success")
                
                Result.success(jsonResponse)
                
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so it must be caught and rethrown before
                // the Exception clause. Otherwise a cancelled call would be logged and returned as
                // decode_error.
                throw e
            } catch (e: Exception) {
                com.seldaro.core.log.SeldaroLogger.e(
                    logTag,
                    "${method}: 2xx body failed to decode: ${e.message}",
                    e,
                )
                
                Result.failure(
                com.seldaro.core.error.ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    status = httpStatusCode
                )
                )
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps structured cancellation working. This clause must stay ahead of the
            // Throwable catch below, which would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException carries its response, so mapping is left to the shared helper,
            // which also gets the tag and method name for its own logging. No log line is written
            // here.
            Result.failure(com.seldaro.core.network.rest.apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} timed out: ${e.message}",
                e,
            )
            
            // Placed ahead of the IOException clause so a timeout is reported as ApiError.Timeout,
            // with a default message when the exception has none.
            Result.failure(com.seldaro.core.error.ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e
            ))
        } catch (e: IOException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} I/O error: ${e.message}",
                e,
            )
            // Connection and stream failures become Network errors with code network_error and
            // keep the original exception as cause.
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (t: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} failed: ${t.message}",
                t,
            )
            // Catches anything not matched above, Errors included. It reuses the network_error
            // code, so callers can tell it from an I/O failure only by cause, not by code.
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = t.message ?: "Network request failed",
                cause = t
            ))
        }
    }
    
    /**
     * Same flow as createImportAsync, differing only in the CREATE_EXPORT endpoint key, the method
     * name in logs and decoding into CreateExportResponse.
     */
    suspend fun createExportAsync(request: CreateExportRequest): Result<com.seldaro.core.feature.dataio.network.CreateExportResponse> {
        val __idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        val method = "createExport"
        val logTag = "DataIONetwork"
        val jsonInstance = this.json
        return try {
            val seldaroClient = com.seldaro.core.network.rest.seldaroClient
            val urlString = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/data/", "CREATE_EXPORT")
            
            val client = seldaroClient
            val responseData = client.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", __idempotencyKey)
                setBody(request)
            }
            
            val httpStatusCode = responseData.status.value
            
            val rawBodyMaybe = com.seldaro.core.network.rest.readCappedResponseBody(
                responseData,
                logTag,
                method
            )
            // Same non-local return as in createImportAsync: a failed body read ends the call
            // before any status check.
            rawBodyMaybe.onFailure { return Result.failure(it) }
            val rawBody = rawBodyMaybe.getOrThrow()
            
            if (!responseData.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: HTTP error (${httpStatusCode})")
                return Result.failure(com.seldaro.core.network.rest.apiErrorForErrorBody(httpStatusCode, rawBody))
            }
            if (rawBody.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: blank response body")
                return Result.failure(com.seldaro.core.error.ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    status = httpStatusCode
                ))
            }
            try {
                val jsonResponse = jsonInstance.decodeFromString(com.seldaro.core.feature.dataio.network.CreateExportResponse.serializer(), rawBody)
                com.seldaro.core.log.SeldaroLogger.d(logTag, "${method}: success")
                
                Result.success(jsonResponse)
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                com.seldaro.core.log.SeldaroLogger.e(
                    logTag,
                    "${method}: 2xx body failed to decode: ${e.message}",
                    e,
                )
                
                Result.failure(
                com.seldaro.core.error.ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    status = httpStatusCode
                )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(com.seldaro.core.network.rest.apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} timed out: ${e.message}",
                e,
            )
            
            Result.failure(com.seldaro.core.error.ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e
            ))
        } catch (e: IOException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} I/O error: ${e.message}",
                e,
            )
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (t: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} failed: ${t.message}",
                t,
            )
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = t.message ?: "Network request failed",
                cause = t
            ))
        }
    }
    
    /**
     * Follows createImportAsync step for step but decodes ImportJobStatusResponse. It posts rather
     * than gets and still sends a fresh Idempotency-Key, so two polls of the same job carry
     * different keys.
     */
    suspend fun getImportJobStatusAsync(request: GetJobStatusRequest): Result<com.seldaro.core.feature.dataio.network.ImportJobStatusResponse> {
        val __idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        val method = "getImportJobStatus"
        val logTag = "DataIONetwork"
        val jsonInstance = this.json
        return try {
            val seldaroClient = com.seldaro.core.network.rest.seldaroClient
            // Import and export status share the JOB_STATUS endpoint and the same request type,
            // and only the response type decoded tells them apart.
            val urlString = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/data/", "JOB_STATUS")
            
            val client = seldaroClient
            val responseData = client.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", __idempotencyKey)
                setBody(request)
            }
            
            val httpStatusCode = responseData.status.value
            
            val rawBodyMaybe = com.seldaro.core.network.rest.readCappedResponseBody(
                responseData,
                logTag,
                method
            )
            rawBodyMaybe.onFailure { return Result.failure(it) }
            val rawBody = rawBodyMaybe.getOrThrow()
            
            if (!responseData.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: HTTP error (${httpStatusCode})")
                return Result.failure(com.seldaro.core.network.rest.apiErrorForErrorBody(httpStatusCode, rawBody))
            }
            if (rawBody.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: blank response body")
                return Result.failure(com.seldaro.core.error.ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    status = httpStatusCode
                ))
            }
            try {
                val jsonResponse = jsonInstance.decodeFromString(com.seldaro.core.feature.dataio.network.ImportJobStatusResponse.serializer(), rawBody)
                com.seldaro.core.log.SeldaroLogger.d(logTag, "${method}: success")
                
                Result.success(jsonResponse)
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                com.seldaro.core.log.SeldaroLogger.e(
                    logTag,
                    "${method}: 2xx body failed to decode: ${e.message}",
                    e,
                )
                
                Result.failure(
                com.seldaro.core.error.ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    status = httpStatusCode
                )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(com.seldaro.core.network.rest.apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} timed out: ${e.message}",
                e,
            )
            
            Result.failure(com.seldaro.core.error.ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e
            ))
        } catch (e: IOException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} I/O error: ${e.message}",
                e,
            )
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (t: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} failed: ${t.message}",
                t,
            )
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = t.message ?: "Network request failed",
                cause = t
            ))
        }
    }
    
    /**
     * Export counterpart of getImportJobStatusAsync, with the same endpoint and request, so the
     * same server reply is read as whichever response type the caller asked for.
     */
    suspend fun getExportJobStatusAsync(request: GetJobStatusRequest): Result<com.seldaro.core.feature.dataio.network.ExportJobStatusResponse> {
        val __idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        val method = "getExportJobStatus"
        val logTag = "DataIONetwork"
        val jsonInstance = this.json
        return try {
            val seldaroClient = com.seldaro.core.network.rest.seldaroClient
            val urlString = com.seldaro.core.constant.SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/data/", "JOB_STATUS")
            
            val client = seldaroClient
            val responseData = client.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", __idempotencyKey)
                setBody(request)
            }
            
            val httpStatusCode = responseData.status.value
            
            val rawBodyMaybe = com.seldaro.core.network.rest.readCappedResponseBody(
                responseData,
                logTag,
                method
            )
            rawBodyMaybe.onFailure { return Result.failure(it) }
            val rawBody = rawBodyMaybe.getOrThrow()
            
            if (!responseData.status.isSuccess()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: HTTP error (${httpStatusCode})")
                return Result.failure(com.seldaro.core.network.rest.apiErrorForErrorBody(httpStatusCode, rawBody))
            }
            if (rawBody.isBlank()) {
                com.seldaro.core.log.SeldaroLogger.e(logTag, "${method}: blank response body")
                return Result.failure(com.seldaro.core.error.ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    status = httpStatusCode
                ))
            }
            try {
                // A decode failure here gives Server decode_error with the 2xx status, for example
                // status 200 with the decoder's message appended to "Response could not be
                // decoded: ".
                val jsonResponse = jsonInstance.decodeFromString(com.seldaro.core.feature.dataio.network.ExportJobStatusResponse.serializer(), rawBody)
                com.seldaro.core.log.SeldaroLogger.d(logTag, "${method}: success")
                
                Result.success(jsonResponse)
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                com.seldaro.core.log.SeldaroLogger.e(
                    logTag,
                    "${method}: 2xx body failed to decode: ${e.message}",
                    e,
                )
                
                Result.failure(
                com.seldaro.core.error.ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${e.message}",
                    status = httpStatusCode
                )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(com.seldaro.core.network.rest.apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} timed out: ${e.message}",
                e,
            )
            
            Result.failure(com.seldaro.core.error.ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e
            ))
        } catch (e: IOException) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} I/O error: ${e.message}",
                e,
            )
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (t: Throwable) {
            com.seldaro.core.log.SeldaroLogger.e(
                logTag,
                "${method} failed: ${t.message}",
                t,
            )
            // As in the other three methods, the getExportJobStatus callback sees this failure
            // only as null.
            Result.failure(com.seldaro.core.error.ApiError.Network(
                code = "network_error",
                message = t.message ?: "Network request failed",
                cause = t
            ))
        }
    }
    
}
