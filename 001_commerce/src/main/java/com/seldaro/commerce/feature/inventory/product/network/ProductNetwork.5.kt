package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Invokes onResult exactly once per call, passing null for a blank body, non-success status or any
 * failure. It is not invoked when the coroutine is cancelled.
 */
class ProductNetwork : IProductNetwork {
    val json: Json = AppJson.json

    override suspend fun fetchPaginated(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit,
    ) {
        val endpointPath = "/api/inventory/product/"
        val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(endpointPath, "RETRIEVE_PRODUCT")
        try {
            // A new key per call, so calling again is never deduplicated as the earlier attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(apiEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            // Checked before the status, so a blank body is reported as a null payload even on an
            // error status.
            if (responseText.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductNetwork", "fetchPaginated page=${request.page}: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer turns a JSON null body into a null result rather than a
            // decoding exception.
            val envResponse = json.decodeFromString(
                RetrieveProductResponse.serializer().nullable,
                responseText,
            )
            onResult(envResponse)
        } catch (thrown: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed by the
            // Throwable catch and reported as a null result.
            if (thrown is CancellationException) throw thrown
            SeldaroLogger.e("ProductNetwork", "fetchPaginated failed: ${thrown.message}", thrown)
            onResult(null)
        }
    }

}
