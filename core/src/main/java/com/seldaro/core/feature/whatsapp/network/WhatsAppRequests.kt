/*
 * Serializable request and reply bodies for a business's WhatsApp config, templates and messages.
 * Every request names the business by businessId. The update requests also take the record id and
 * make their changeable fields nullable, so a field left null carries no new value. Replies share
 * the status, message and payload envelope. Single-record payloads default to null and list
 * payloads to an empty list, so a reply that omits payload still decodes to one of these.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppConfig
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus
import kotlinx.serialization.Serializable

/**
 * The WhatsAppConfig model defaults isEnabled to false, but a create request enables the config
 * unless the caller says otherwise.
 */
@Serializable
data class CreateWhatsAppConfigRequest(val businessId: String = "", val phoneNumberId: String = "", val phoneNumber: String = "", val isEnabled: Boolean = true)

@Serializable
data class UpdateWhatsAppConfigRequest(val id: String = "", val businessId: String = "", val phoneNumberId: String? = null, val phoneNumber: String? = null, val isEnabled: Boolean? = null)

@Serializable
data class RetrieveWhatsAppConfigRequest(val businessId: String = "")

@Serializable
data class CreateWhatsAppTemplateRequest(val businessId: String = "", val name: String = "", val language: String = "", val category: String = "", val body: String = "")

/**
 * Here status is the typed WhatsAppTemplateStatus, while the retrieve request below filters by a
 * plain status string that defaults to empty.
 */
@Serializable
data class UpdateWhatsAppTemplateRequest(val id: String = "", val businessId: String = "", val body: String? = null, val status: WhatsAppTemplateStatus? = null)

@Serializable
data class RetrieveWhatsAppTemplatesRequest(val businessId: String = "", val status: String = "")

@Serializable
data class DeleteWhatsAppTemplateRequest(val id: String = "", val businessId: String = "")

@Serializable
data class SyncWhatsAppTemplatesRequest(val businessId: String = "")

@Serializable
data class SendWhatsAppMessageRequest(val businessId: String = "", val to: String = "", val body: String = "")

/**
 * Parameters is an ordered list of strings sent along with the template name, and it defaults to
 * empty.
 */
@Serializable
data class SendWhatsAppTemplateMessageRequest(val businessId: String = "", val to: String = "", val templateName: String = "", val parameters: List<String> = emptyList())

/**
 * The bulk form takes a list of recipients in to instead of one number, and shares one template
 * name and parameter list among them. Its reply carries a list of WhatsAppMessage, not a single
 * one.
 */
@Serializable
data class SendBulkWhatsAppTemplateMessageRequest(val businessId: String = "", val to: List<String> = emptyList(), val templateName: String = "", val parameters: List<String> = emptyList())

@Serializable
data class RetrieveWhatsAppMessagesRequest(val businessId: String = "", val to: String = "")

@Serializable
data class CreateWhatsAppConfigResponse(val status: String = "", val message: String = "", val payload: WhatsAppConfig? = null)

@Serializable
data class UpdateWhatsAppConfigResponse(val status: String = "", val message: String = "", val payload: WhatsAppConfig? = null)

@Serializable
data class RetrieveWhatsAppConfigResponse(val status: String = "", val message: String = "", val payload: WhatsAppConfig? = null)

/**
 * The delete reply for a config has the same payload type as the create, update and retrieve
 * replies.
 */
@Serializable
data class DeleteWhatsAppConfigResponse(val status: String = "", val message: String = "", val payload: WhatsAppConfig? = null)

@Serializable
data class CreateWhatsAppTemplateResponse(val status: String = "", val message: String = "", val payload: WhatsAppTemplate? = null)

@Serializable
data class UpdateWhatsAppTemplateResponse(val status: String = "", val message: String = "", val payload: WhatsAppTemplate? = null)

@Serializable
data class DeleteWhatsAppTemplateResponse(val status: String = "", val message: String = "", val payload: WhatsAppTemplate? = null)

@Serializable
data class RetrieveWhatsAppTemplatesResponse(val status: String = "", val message: String = "", val payload: List<WhatsAppTemplate> = emptyList())

@Serializable
data class SyncWhatsAppTemplatesResponse(val status: String = "", val message: String = "", val payload: List<WhatsAppTemplate> = emptyList())

@Serializable
data class SendWhatsAppMessageResponse(val status: String = "", val message: String = "", val payload: WhatsAppMessage? = null)

@Serializable
data class SendWhatsAppTemplateMessageResponse(val status: String = "", val message: String = "", val payload: WhatsAppMessage? = null)

@Serializable
data class SendBulkWhatsAppTemplateMessageResponse(val status: String = "", val message: String = "", val payload: List<WhatsAppMessage> = emptyList())

@Serializable
data class RetrieveWhatsAppMessagesResponse(val status: String = "", val message: String = "", val payload: List<WhatsAppMessage> = emptyList())
