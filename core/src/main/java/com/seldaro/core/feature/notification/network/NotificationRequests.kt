/*
 * Bodies for fetching a business's or user's notifications, for sending one or many, and for
 * accepting a connection request. The send responses carry only a status and a message. Accepting
 * sends the whole Notification and gets one back in the payload.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

/**
 * Filters by business and user ids.
 */
@Serializable
data class NotificationRetrieveRequest(val business: String = "", val user: String = "")

@Serializable
data class NotificationRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Notification>? = null,
)

/**
 * Same content fields as Notification except id and status.
 */
@Serializable
data class SendNotificationRequest(
    val business: String = "",
    val user: String = "",
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val mediaUrl: String = "",
)

/** One notification from a business to each of [users]. */
@Serializable
data class SendBulkNotificationRequest(
    val business: String = "",
    val users: List<String> = emptyList(),
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val mediaUrl: String = "",
)

/**
 * No payload, so a caller learns only the status and message.
 */
@Serializable
data class SendNotificationResponse(val status: String = "", val message: String = "")

/**
 * Embeds the full notification, which defaults to an empty Notification().
 */
@Serializable
data class AcceptConnectionRequest(
    val businessId: String = "",
    val userId: String = "",
    val notification: Notification = Notification(),
)

/**
 * The payload is the notification as the backend returns it after acceptance; it is nullable.
 */
@Serializable
data class AcceptConnectionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Notification? = null,
)
