/*
 * Wraps the notification template network calls for a business in two styles. The callback methods
 * build a request object from their arguments and hand it, with the caller's callback, to the
 * network interface. The suspend methods do the same through the concrete network type and return
 * a Result. Only list() stores what it gets, pushing the templates into the repository whose
 * StateFlow is exposed as templates. All three dependencies come from Koin when an instance is
 * constructed, so Koin must already hold bindings for them.
 */
package com.seldaro.commerce.feature.notification.template.handler

import com.seldaro.commerce.feature.notification.template.network.INotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.network.NotificationTemplateNetwork
import com.seldaro.commerce.feature.notification.template.repository.INotificationTemplateRepository
import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class NotificationTemplateHandler {
    /**
     * The interface serves the callback API, while the concrete type below serves the suspend API,
     * since the *Async calls are made on that type; each is fetched from Koin on its own.
     */
    private val network: INotificationTemplateNetwork = KoinPlatform.getKoin().get()
    private val concreteNetwork: NotificationTemplateNetwork = KoinPlatform.getKoin().get()
    private val repository: INotificationTemplateRepository = KoinPlatform.getKoin().get()

    /**
     * Delegates to the repository on every read; list() writes the templates it gets to it.
     */
    val templates: StateFlow<List<NotificationTemplate>> get() = repository.templates

    // ─── Callback-based API ──────────────────────────────────────────────────

    suspend fun create(
        businessId: String,
        name: String,
        event: String,
        channel: String = "PUSH",
        subject: String = "",
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: List<String> = emptyList(),
        language: String = "en",
        isDefault: Boolean = false,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        // Omitted arguments fall back to the defaults above, so a bare call sends channel "PUSH",
        // language "en", no variables, isDefault false and empty strings for subject, title, body
        // and htmlBody.
        val request = CreateNotificationTemplateRequest(
            businessId = businessId,
            name = name,
            event = event,
            channel = channel,
            subject = subject,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables,
            language = language,
            isDefault = isDefault
        )
        // The response, or null, goes straight to onResult; nothing is written to the repository
        // on create.
        network.create(request, onResult)
    }

    suspend fun update(
        request: UpdateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        // The caller builds the update request itself, so no defaults are applied here.
        network.update(request, onResult)
    }

    suspend fun list(
        businessId: String,
        event: String = "",
        channel: String = "",
        language: String = "",
        page: Int = 1,
        limit: Int = 50,
        onResult: (NotificationTemplateListResponse?) -> Unit
    ) {
        // Empty filter strings and page 1 with limit 50 are what an unfiltered call sends, e.g.
        // list("b1") asks for the first 50 templates of business b1.
        val request = RetrieveNotificationTemplateRequest(
            businessId = businessId,
            event = event,
            channel = channel,
            language = language,
            page = page,
            limit = limit
        )
        // Captured by the callback so the repository write can happen after retrieve returns
        // rather than inside the callback.
        var templates: List<NotificationTemplate>? = null
        network.retrieve(request) { response ->
            val payload = response?.payload
            templates = payload?.templates
            // onResult runs before the repository is updated, so a collector of templates still
            // sees the previous list while the callback runs.
            onResult(response)
        }
        // Emits only if the callback has already run by the time retrieve returns and the response
        // carried a payload with templates; a null response, payload or template list leaves the
        // repository unchanged, while an empty list replaces it.
        templates?.let { repository.emitTemplates(it) }
    }

    suspend fun delete(
        id: String,
        businessId: String,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        val request = DeleteNotificationTemplateRequest(id = id, businessId = businessId)
        // Both id and businessId are sent; the repository is not touched, so a deleted template
        // stays in templates until the next list().
        network.delete(request, onResult)
    }

    suspend fun render(
        id: String,
        businessId: String,
        variables: Map<String, String> = emptyMap(),
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    ) {
        val request = RenderNotificationTemplateRequest(
            id = id,
            businessId = businessId,
            variables = variables
        )
        // The variables map supplies values for the stored template with this id; an empty map
        // sends no values.
        network.render(request, onResult)
    }

    suspend fun preview(
        businessId: String,
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: Map<String, String> = emptyMap(),
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    ) {
        val request = PreviewNotificationTemplateRequest(
            businessId = businessId,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables
        )
        // Unlike render(), no template id is sent: the title, body and htmlBody given here are
        // what the server renders with the variables.
        network.preview(request, onResult)
    }

    // ─── Suspend API ─────────────────────────────────────────────────────────

    suspend fun createAsync(
        businessId: String,
        name: String,
        event: String,
        channel: String = "PUSH",
        subject: String = "",
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: List<String> = emptyList(),
        language: String = "en",
        isDefault: Boolean = false
    ): Result<NotificationTemplateResponse> = concreteNetwork.createAsync(
        CreateNotificationTemplateRequest(
            businessId = businessId,
            name = name,
            event = event,
            channel = channel,
            subject = subject,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables,
            language = language,
            isDefault = isDefault
        )
    )

    /**
     * Passes the caller's request through unchanged and returns the concrete network's Result as
     * is.
     */
    suspend fun updateAsync(
        request: UpdateNotificationTemplateRequest
    ): Result<NotificationTemplateResponse> = concreteNetwork.updateAsync(request)

    /**
     * Sends the same request as list() but writes nothing to the repository, so templates does not
     * change after this call.
     */
    suspend fun listAsync(
        businessId: String,
        event: String = "",
        channel: String = "",
        language: String = "",
        page: Int = 1,
        limit: Int = 50
    ): Result<NotificationTemplateListResponse> = concreteNetwork.retrieveAsync(
        RetrieveNotificationTemplateRequest(
            businessId = businessId,
            event = event,
            channel = channel,
            language = language,
            page = page,
            limit = limit
        )
    )

    /**
     * Builds the same delete request as delete() and returns the concrete network's Result
     * unchanged.
     */
    suspend fun deleteAsync(
        id: String,
        businessId: String
    ): Result<NotificationTemplateResponse> = concreteNetwork.deleteAsync(
        DeleteNotificationTemplateRequest(id = id, businessId = businessId)
    )

    /**
     * Builds the same render request as render() and returns the concrete network's Result
     * unchanged.
     */
    suspend fun renderAsync(
        id: String,
        businessId: String,
        variables: Map<String, String> = emptyMap()
    ): Result<NotificationTemplateRenderResponse> = concreteNetwork.renderAsync(
        RenderNotificationTemplateRequest(
            id = id,
            businessId = businessId,
            variables = variables
        )
    )

    /**
     * Builds the same preview request as preview() and returns the concrete network's Result
     * unchanged.
     */
    suspend fun previewAsync(
        businessId: String,
        title: String = "",
        body: String = "",
        htmlBody: String = "",
        variables: Map<String, String> = emptyMap()
    ): Result<NotificationTemplateRenderResponse> = concreteNetwork.previewAsync(
        PreviewNotificationTemplateRequest(
            businessId = businessId,
            title = title,
            body = body,
            htmlBody = htmlBody,
            variables = variables
        )
    )

    companion object {
        // Returns whatever Koin provides for this type; whether callers share one instance depends
        // on how it is registered there.
        fun shared(): NotificationTemplateHandler = KoinPlatform.getKoin().get()
    }
}
