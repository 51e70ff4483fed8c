/*
 * Request bodies and reply envelopes for transactional email. They cover sending one message,
 * saving, listing and deleting templates, and reading the send log. A reply missing its payload
 * decodes to null for a single record or to an empty list for many.
 */
package com.seldaro.core.feature.email.network

import com.seldaro.core.feature.email.model.EmailLog
import com.seldaro.core.feature.email.model.EmailTemplate
import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, templateId included.
 */
@Serializable
data class SendEmailRequest(
    val businessId: String = "",
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val templateId: String = "",
)

/** An empty id saves a new template. */
@Serializable
data class SaveEmailTemplateRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val subject: String = "",
    val body: String = "",
)

@Serializable
data class RetrieveEmailTemplatesRequest(val businessId: String = "")

@Serializable
data class DeleteEmailTemplateRequest(val id: String = "", val businessId: String = "")

/**
 * to defaults to empty and is sent along with businessId.
 */
@Serializable
data class RetrieveEmailLogsRequest(val businessId: String = "", val to: String = "")

/**
 * A send answers with the EmailLog entry for the message.
 */
@Serializable
data class SendEmailResponse(val status: String = "", val message: String = "", val payload: EmailLog? = null)

@Serializable
data class EmailTemplateResponse(val status: String = "", val message: String = "", val payload: EmailTemplate? = null)

@Serializable
data class EmailTemplatesResponse(val status: String = "", val message: String = "", val payload: List<EmailTemplate> = emptyList())

@Serializable
data class EmailLogsResponse(val status: String = "", val message: String = "", val payload: List<EmailLog> = emptyList())
