/*
 * Request and response bodies for creating, updating, retrieving and deleting a business's
 * notification provider config. Create carries every field except the id. Update carries the id
 * and business plus nullable fields. Retrieve and delete are keyed by business. Responses carry
 * one config or a list.
 */
package com.seldaro.core.feature.notification.config.network

import com.seldaro.core.feature.notification.config.model.NotificationConfig
import kotlinx.serialization.Serializable

@Serializable
data class CreateNotificationConfigRequest(
    val businessId: String = "",
    val provider: String = "",
    val channel: String = "",
    val isEnabled: Boolean = true,
)

/** The fields left null are not sent, so the config keeps them. */
@Serializable
data class UpdateNotificationConfigRequest(
    val id: String = "",
    val businessId: String = "",
    val provider: String? = null,
    val channel: String? = null,
    val isEnabled: Boolean? = null,
)

/**
 * Looks up a business's config by provider name.
 */
@Serializable
data class RetrieveNotificationConfigRequest(val businessId: String = "", val provider: String = "")

/**
 * Deletion needs both the config id and the owning businessId.
 */
@Serializable
data class DeleteNotificationConfigRequest(val id: String = "", val businessId: String = "")

@Serializable
data class NotificationConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationConfig? = null,
)

/**
 * The list payload is nullable, so a body without it decodes to null.
 */
@Serializable
data class NotificationConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<NotificationConfig>? = null,
)
