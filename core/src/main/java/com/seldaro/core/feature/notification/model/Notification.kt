package com.seldaro.core.feature.notification.model

import kotlinx.serialization.Serializable

/**
 * A notification from a business to a user or from a user to a business (a connection request
 * is one); `status` is `ACCEPTED` once a connection request is accepted.
 */
@Serializable
data class Notification(
    val id: String? = null,
    val business: String = "",
    val user: String = "",
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val mediaUrl: String = "",
    val status: String = "",
)
