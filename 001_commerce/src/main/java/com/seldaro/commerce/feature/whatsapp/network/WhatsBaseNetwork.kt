package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateResponse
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

import java.util.concurrent.CancellationException

/**
 * onResult is called once with null on HTTP error, blank body or any failure, except on
 * cancellation.
 */
internal suspend fun WhatsBaseNetwork.deleteConfig(
  businessId: String,
  onResult: (DeleteWhatsAppConfigResponse?) -> Unit,
) {
  val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "DELETE_CONFIG")
  try {
    // Fresh per call, so separate calls never share a key.
    val idempotencyKey = IdempotencyKey.fresh()
    val response =
      seldaroClient.post(apiRoute) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(mapOf("businessId" to businessId))
      }
    val body = response.bodyAsText()
    when {
      !response.status.isSuccess() -> {
        SeldaroLogger.e("WhatsBaseNetwork", "deleteConfig: HTTP ${response.status.value}")
        onResult(null)
      }

      // A successful but empty reply also yields null, indistinguishable from failure.
      body.isBlank() -> onResult(null)
      else ->
        onResult(
          json.decodeFromString<DeleteWhatsAppConfigResponse?>(body)
        )
    }
  } catch (t: Throwable) {
    // Rethrow cancellation so the coroutine still stops; the Throwable catch would otherwise
    // swallow it.
    if (t is CancellationException) throw t
    SeldaroLogger.e("WhatsBaseNetwork", "deleteConfig failed", t)
    onResult(null)
  }
}

class WhatsBaseNetwork {

    /** The shared AppJson configuration that every decode in this network and its calls uses. */
    internal val json = AppJson.json

    /**
     * onResult receives null on a non-2xx status, a blank body, or any non-cancellation failure.
     */
    suspend fun deleteTemplate(
        request: DeleteWhatsAppTemplateRequest,
        onResult: (DeleteWhatsAppTemplateResponse?) -> Unit
    ) {
        // The URL is built outside the try, so a failure here propagates to the caller instead of
        // producing a null result.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(API_PREFIX, DELETE_TEMPLATE)
        try {
            // A new key is made on every call, so two calls to deleteTemplate never share an
            // idempotency key.
            val key = IdempotencyKey.fresh()
            val res = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = res.bodyAsText()
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "deleteTemplate: HTTP ${res.status.value}")
                return onResult(null)
            }
            // A blank body yields null rather than being handed to the decoder.
            if (text.isBlank()) return onResult(null)
            onResult(json.decodeFromString<DeleteWhatsAppTemplateResponse?>(text))
        } catch (e: Throwable) {
            // Cancellation must propagate; any other failure is reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "deleteTemplate failed", e)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "WhatsBaseNetwork"
        private const val API_PREFIX = "/api/whatsapp/"
        private const val DELETE_TEMPLATE = "DELETE_TEMPLATE"
    }
}
