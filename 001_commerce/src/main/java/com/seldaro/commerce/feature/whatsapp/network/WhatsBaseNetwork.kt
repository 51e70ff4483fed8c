package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
import com.seldaro.core.log.SeldaroLogger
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
