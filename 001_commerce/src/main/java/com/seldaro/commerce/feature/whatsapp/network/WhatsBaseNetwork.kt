/*
 * Sends the WhatsApp feature's requests to the REST API as JSON POSTs and hands each decoded reply
 * to a callback. Each interface method passes launchCall a lambda. launchCall starts a coroutine
 * on the class's scope and gives that lambda a wrapper around onResult. The lambda runs post,
 * deleteTemplateCall or a top-level call; in the shown calls, each resolves its endpoint from
 * SeldaroConfig, sends an Idempotency-Key header, reads the body as text and decodes it with the
 * shared json. A non-2xx status, a blank body or a non-cancellation exception inside the try ends
 * in onResult(null); cancellation is rethrown.
 */
package com.seldaro.commerce.feature.whatsapp.network

// The interface's deleteConfig and updateTemplate shadow these calls of the same names.
import com.seldaro.commerce.feature.whatsapp.network.deleteConfig as deleteConfigCall
import com.seldaro.commerce.feature.whatsapp.network.updateTemplate as updateTemplateCall
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateResponse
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

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Posts {"businessId": businessId} to the DELETE_CONFIG endpoint and reports the result by the
 * same rules as post. As an extension it can reach the class's internal json, but not the private
 * TAG and API_PREFIX, so it uses matching literals instead.
 */
internal suspend fun WhatsBaseNetwork.deleteConfig(
  businessId: String,
  onResult: (DeleteWhatsAppConfigResponse?) -> Unit,
) {
  // This runs before the try, so an exception from getRestApiEndPointFor is not turned into a null
  // result. It escapes to the caller, and under launchCall it ends the coroutine without onResult
  // being called.
  val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "DELETE_CONFIG")
  try {
    // IdempotencyKey.fresh() runs once per invocation, inside the try, so a failure here is also
    // reported as null.
    val idempotencyKey = IdempotencyKey.fresh()
    val response =
      seldaroClient.post(apiRoute) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        // A plain map body, so businessId is the only field sent.
        setBody(mapOf("businessId" to businessId))
      }
    val body = response.bodyAsText()
    when {
      !response.status.isSuccess() -> {
        SeldaroLogger.e("WhatsBaseNetwork", "deleteConfig: HTTP ${response.status.value}")
        onResult(null)
      }

      // Blank covers both "" and whitespace-only bodies, and neither case is logged. A body
      // holding the JSON literal null also decodes to null through the nullable type, again with
      // no log.
      body.isBlank() -> onResult(null)
      else ->
        onResult(
          json.decodeFromString<DeleteWhatsAppConfigResponse?>(body)
        )
    }
  } catch (t: Throwable) {
    // On the JVM, coroutine cancellation uses this same java.util.concurrent type. A cancelled
    // scope therefore stops the call here instead of producing a null result.
    if (t is CancellationException) throw t
    SeldaroLogger.e("WhatsBaseNetwork", "deleteConfig failed", t)
    onResult(null)
  }
}

/**
 * Every method returns at once, and its reply arrives later through onResult. Calls run
 * concurrently on one scope, with no ordering between their replies.
 */
class WhatsBaseNetwork : IWhatsBaseNetwork {

    /** The shared AppJson configuration that every decode in this network and its calls uses. */
    internal val json = AppJson.json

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
            // The flag is local to this coroutine, so it is per call and never shared between
            // concurrent calls. If onResult throws inside the try of post, the catch logs that as
            // the call's failure, and its onResult(null) is dropped here.
            var delivered = false
            call { if (!delivered) { delivered = true; onResult(it) } }
        }
    }

    /**
     * Each override gives post a log label and an endpoint op. The type arguments Req and Res are
     * inferred from request and from the wrapper's type, which launchCall takes from onResult.
     */
    override fun createConfig(request: CreateWhatsAppConfigRequest, onResult: (CreateWhatsAppConfigResponse?) -> Unit) =
        launchCall(onResult) { post("createConfig", "CREATE_CONFIG", request, it) }

    override fun updateConfig(request: UpdateWhatsAppConfigRequest, onResult: (UpdateWhatsAppConfigResponse?) -> Unit) =
        launchCall(onResult) { post("updateConfig", "UPDATE_CONFIG", request, it) }

    override fun retrieveConfig(request: RetrieveWhatsAppConfigRequest, onResult: (RetrieveWhatsAppConfigResponse?) -> Unit) =
        launchCall(onResult) { post("retrieveConfig", "RETRIEVE_CONFIG", request, it) }

    override fun deleteConfig(businessId: String, onResult: (DeleteWhatsAppConfigResponse?) -> Unit) =
        launchCall(onResult) { deleteConfigCall(businessId, it) }

    override fun createTemplate(request: CreateWhatsAppTemplateRequest, onResult: (CreateWhatsAppTemplateResponse?) -> Unit) =
        launchCall(onResult) { post("createTemplate", "CREATE_TEMPLATE", request, it) }

    override fun updateTemplate(request: UpdateWhatsAppTemplateRequest, onResult: (UpdateWhatsAppTemplateResponse?) -> Unit) =
        launchCall(onResult) { updateTemplateCall(request, it) }

    override fun retrieveTemplates(request: RetrieveWhatsAppTemplatesRequest, onResult: (RetrieveWhatsAppTemplatesResponse?) -> Unit) =
        launchCall(onResult) { post("retrieveTemplates", "RETRIEVE_TEMPLATES", request, it) }

    /**
     * This goes through the member deleteTemplateCall instead of post, with the same result rules.
     */
    override fun deleteTemplate(request: DeleteWhatsAppTemplateRequest, onResult: (DeleteWhatsAppTemplateResponse?) -> Unit) =
        launchCall(onResult) { deleteTemplateCall(request, it) }

    override fun syncTemplates(request: SyncWhatsAppTemplatesRequest, onResult: (SyncWhatsAppTemplatesResponse?) -> Unit) =
        launchCall(onResult) { post("syncTemplates", "SYNC_TEMPLATES", request, it) }

    override fun sendMessage(request: SendWhatsAppMessageRequest, onResult: (SendWhatsAppMessageResponse?) -> Unit) =
        launchCall(onResult) { post("sendMessage", "SEND_MESSAGE", request, it) }

    override fun sendTemplateMessage(request: SendWhatsAppTemplateMessageRequest, onResult: (SendWhatsAppTemplateMessageResponse?) -> Unit) =
        launchCall(onResult) { post("sendTemplateMessage", "SEND_TEMPLATE_MESSAGE", request, it) }

    override fun sendBulkTemplateMessage(request: SendBulkWhatsAppTemplateMessageRequest, onResult: (SendBulkWhatsAppTemplateMessageResponse?) -> Unit) =
        launchCall(onResult) { post("sendBulkTemplateMessage", "SEND_BULK_TEMPLATE_MESSAGE", request, it) }

    override fun retrieveMessages(request: RetrieveWhatsAppMessagesRequest, onResult: (RetrieveWhatsAppMessagesResponse?) -> Unit) =
        launchCall(onResult) { post("retrieveMessages", "RETRIEVE_MESSAGES", request, it) }

    /**
     * The other calls, made as [deleteTemplateCall] makes its own: POST to `op` under
     * `/api/whatsapp/`; null on a non-2xx status (logged), a blank body or any non-cancellation
     * failure (logged).
     */
    private suspend inline fun <reified Req, reified Res : Any> post(name: String, op: String, request: Req, onResult: (Res?) -> Unit) {
        // Both type parameters are reified, which needs inline. Req lets setBody serialize the
        // request by its real type, and Res lets decodeFromString pick the reply's serializer.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(API_PREFIX, op)
        try {
            val key = IdempotencyKey.fresh()
            val res = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = res.bodyAsText()
            // Example: a 404 reply to createConfig logs "createConfig: HTTP 404" and gives null,
            // whatever the body holds. A 200 reply with a blank body gives null with no log.
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$name: HTTP ${res.status.value}")
                // onResult returns Unit, so this makes its single callback and leaves the function
                // in one step.
                return onResult(null)
            }
            if (text.isBlank()) return onResult(null)
            onResult(json.decodeFromString<Res?>(text))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$name failed", e)
            onResult(null)
        }
    }

    /**
     * This is public, so a coroutine can also await it directly, without launchCall. In that case
     * onResult runs on the caller's coroutine and has no once-only guard.
     */
    suspend fun deleteTemplateCall(
        request: DeleteWhatsAppTemplateRequest,
        onResult: (DeleteWhatsAppTemplateResponse?) -> Unit
    ) {
        // Uses the companion's DELETE_TEMPLATE op under the same API_PREFIX that post uses.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(API_PREFIX, DELETE_TEMPLATE)
        try {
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
        /**
         * TAG labels this class's log lines and its scope's exception handler. The top-level
         * deleteConfig repeats this string and the "/api/whatsapp/" prefix as literals, so
         * changing either constant here leaves that call unchanged.
         */
        private const val TAG = "WhatsBaseNetwork"
        private const val API_PREFIX = "/api/whatsapp/"
        private const val DELETE_TEMPLATE = "DELETE_TEMPLATE"
    }
}
