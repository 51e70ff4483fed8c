/*
 * Bodies for creating, updating, listing, deleting, rendering and previewing a business's
 * notification templates. Create mirrors the template fields. Update carries the id plus nullable
 * fields. Rendering fills a stored template's variables from a map, and preview sends its content
 * inline. Rendered results come back as RenderedNotificationTemplate.
 */
package com.seldaro.core.feature.notification.template.network

import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import kotlinx.serialization.Serializable

/**
 * Defaults to channel PUSH and language en, whereas NotificationTemplate defaults both to empty
 * strings.
 */
@Serializable
data class CreateNotificationTemplateRequest(
    val businessId: String = "",
    val name: String = "",
    val event: String = "",
    val channel: String = "PUSH",
    val subject: String = "",
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val variables: List<String> = emptyList(),
    val language: String = "en",
    val isDefault: Boolean = false,
)

/** The fields left null are not sent, so the template keeps them. */
@Serializable
data class UpdateNotificationTemplateRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val event: String? = null,
    val channel: String? = null,
    val subject: String? = null,
    val title: String? = null,
    val body: String? = null,
    val htmlBody: String? = null,
    val variables: List<String>? = null,
    val language: String? = null,
    val isDefault: Boolean? = null,
)

/**
 * Paged: page starts at 1 and limit at 50. An empty event, channel or language is still a string
 * that gets sent.
 */
@Serializable
data class RetrieveNotificationTemplateRequest(
    val businessId: String = "",
    val event: String = "",
    val channel: String = "",
    val language: String = "",
    val page: Int = 1,
    val limit: Int = 50,
)

@Serializable
data class DeleteNotificationTemplateRequest(val id: String = "", val businessId: String = "")

/**
 * Names a saved template by id and supplies variable values by name; the filled content comes back
 * in NotificationTemplateRenderResponse.
 */
@Serializable
data class RenderNotificationTemplateRequest(
    val id: String = "",
    val businessId: String = "",
    val variables: Map<String, String> = emptyMap(),
)

/**
 * Carries title, body and htmlBody directly instead of a template id, and has no subject field.
 */
@Serializable
data class PreviewNotificationTemplateRequest(
    val businessId: String = "",
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val variables: Map<String, String> = emptyMap(),
)

@Serializable
data class NotificationTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationTemplate? = null,
)

/**
 * Wraps the list in a templates field, so callers read payload.templates, unlike the responses
 * that put a list straight into payload.
 */
@Serializable
data class NotificationTemplateListPayload(val templates: List<NotificationTemplate> = emptyList())

@Serializable
data class NotificationTemplateListResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationTemplateListPayload? = null,
)

/** A template's content with its variables filled in. */
@Serializable
data class RenderedNotificationTemplate(
    val subject: String = "",
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
)

/**
 * The payload is nullable; when present it holds the subject, title, body and htmlBody after the
 * values are filled in.
 */
@Serializable
data class NotificationTemplateRenderResponse(
    val status: String = "",
    val message: String = "",
    val payload: RenderedNotificationTemplate? = null,
)
