/*
 * Serializable WhatsApp records for a business: its account settings, its message templates with
 * their review status, and sent messages with their delivery status. A new template defaults to
 * PENDING, a new message to SENT, and a new config starts disabled.
 */
package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

@Serializable
enum class WhatsAppTemplateStatus { PENDING, APPROVED, REJECTED }

/**
 * These are the four delivery states a message record can hold, and a new record holds SENT.
 */
@Serializable
enum class WhatsAppMessageStatus { SENT, DELIVERED, READ, FAILED }

/** A business's WhatsApp account settings. */
@Serializable
data class WhatsAppConfig(
    val id: String = "",
    val businessId: String = "",
    val phoneNumberId: String = "",
    val phoneNumber: String = "",
    val isEnabled: Boolean = false,
)

/** A message template, sent once approved. */
@Serializable
data class WhatsAppTemplate(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val language: String = "",
    val category: String = "",
    val body: String = "",
    val status: WhatsAppTemplateStatus = WhatsAppTemplateStatus.PENDING,
)

@Serializable
data class WhatsAppMessage(
    val id: String = "",
    val businessId: String = "",
    val to: String = "",
    val body: String = "",
    val templateName: String = "",
    val status: WhatsAppMessageStatus = WhatsAppMessageStatus.SENT,
)
