/*
 * Sends digital-product and delivery requests as JSON POSTs to routes under /api/digital and hands
 * each decoded reply, or null, to the caller's callback. Every interface method passes launchCall
 * a lambda that runs the generic post, or retrieveCall for retrieve, in one shared supervisor
 * scope. Both helpers do the same steps in order: resolve the route from shared config, attach a
 * new idempotency key, read the body, check it for blankness, check the status, then decode with
 * this instance's Json. Cancellation is rethrown, and any other failure is logged and becomes
 * null.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalDeliveryListResponse
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalDeliveriesRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalDeliveryRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The json property only decodes replies. The request body goes through seldaroClient's setBody,
 * so passing a different Json here does not change what is sent.
 */
class DigitalProductCommerceNetwork(val json: Json = AppJson.json) : IDigitalProductCommerceNetwork {

    // SupervisorJob so one failed call doesn't cancel the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * The interface's calls run [call] on this network's scope and hand onResult, on a
     * Dispatchers.Default thread, a decoded reply; a failure is logged by the call and reported
     * as null.
     */
    private fun <T : Any> launchCall(onResult: (T?) -> Unit, call: suspend ((T?) -> Unit) -> Unit) {
        // Once only: a callback that throws is not called again with the failure's null.
        scope.launch {
            // The flag is local to each launch, so every call gets its own once-only guard and
            // calls never share state.
            var delivered = false
            // The wrapper is the callback that post or retrieveCall receives, so the null from
            // their catch block reaches this guard after a throwing onResult and is dropped.
            call { if (!delivered) { delivered = true; onResult(it) } }
        }
    }

    /**
     * The name is used only in log messages. The op, such as "/create", is the path passed with
     * "/api/digital" to build the route.
     */
    override fun create(request: CreateDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) =
        launchCall(onResult) { post("create", "/create", request, it) }

    /**
     * Retrieve goes through the public retrieveCall instead of post. It follows the same steps
     * with fixed log names.
     */
    override fun retrieve(request: RetrieveDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) =
        launchCall(onResult) { retrieveCall(request, it) }

    override fun retrieveAll(request: RetrieveAllDigitalProductsRequest, onResult: (DigitalProductListResponse?) -> Unit) =
        launchCall(onResult) { post("retrieveAll", "/retrieveAll", request, it) }

    override fun update(request: UpdateDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) =
        launchCall(onResult) { post("update", "/update", request, it) }

    override fun delete(request: DeleteDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) =
        launchCall(onResult) { post("delete", "/delete", request, it) }

    override fun deliver(request: DeliverDigitalProductRequest, onResult: (DigitalDeliveryResponse?) -> Unit) =
        launchCall(onResult) { post("deliver", "/deliver", request, it) }

    override fun retrieveDelivery(request: RetrieveDigitalDeliveryRequest, onResult: (DigitalDeliveryResponse?) -> Unit) =
        launchCall(onResult) { post("retrieveDelivery", "/retrieveDelivery", request, it) }

    override fun retrieveAllDeliveries(request: RetrieveAllDigitalDeliveriesRequest, onResult: (DigitalDeliveryListResponse?) -> Unit) =
        launchCall(onResult) { post("retrieveAllDeliveries", "/retrieveAllDeliveries", request, it) }

    override fun recordDownload(request: RecordDownloadRequest, onResult: (DigitalDeliveryResponse?) -> Unit) =
        launchCall(onResult) { post("recordDownload", "/recordDownload", request, it) }

    /**
     * The other calls, made as [retrieveCall] makes its own: POST to `op` under `/api/digital`;
     * null on a blank body, a non-2xx status or any non-cancellation failure, each logged.
     */
    private suspend inline fun <reified Req, reified Res : Any> post(name: String, op: String, request: Req, onResult: (Res?) -> Unit) {
        // This line is outside the try. If resolving the route throws, the failure goes to the
        // coroutine's logging handler and onResult is never called, not even with null.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", op)
        try {
            // A new key is made on each invocation, so calling create twice sends two different
            // keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status is checked. A 404 with an empty body is logged as
            // "null response or payload", while a 500 with a JSON error body is logged as "HTTP
            // 500".
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$name: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "$name: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$name: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The decode target is nullable, so a 2xx body of literally null yields null without
            // an error. A 2xx body that does not match Res throws during decoding and ends up in
            // the Throwable catch, which reports null.
            onResult(json.decodeFromString<Res?>(body))
        } catch (e: CancellationException) {
            // Rethrowing lets a cancelled scope stop the call quietly instead of reporting it as a
            // failed request.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Because this is public, other coroutines can call it directly. That bypasses launchCall, so
     * they do not get its once-only guard or this class's scope.
     */
    suspend fun retrieveCall(
        request: RetrieveDigitalProductRequest,
        onResult: (DigitalProductResponse?) -> Unit,
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/retrieve")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // This decodes with the instance's json, the same as post does.
            onResult(json.decodeFromString<DigitalProductResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    private companion object {
        /**
         * TAG prefixes every log line, including the scope's exception handler output.
         */
        private const val TAG = "DigitalProductCommerceNetwork"
    }
}
