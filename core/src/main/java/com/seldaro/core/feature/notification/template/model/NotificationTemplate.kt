/*
 * A business's stored message for one event, channel and language, with a subject, a title, plain
 * and HTML bodies, and the names of the variables the content uses.
 */
package com.seldaro.core.feature.notification.template.model

import kotlinx.serialization.Serializable

/**
 * isDefault starts false, and variables lists names only, not values.
 */
@Serializable
data class NotificationTemplate(
    val id: String? = null,
    val businessId: String = "",
    val name: String = "",
    val event: String = "",
    val channel: String = "",
    val subject: String = "",
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val variables: List<String> = emptyList(),
    val language: String = "",
    val isDefault: Boolean = false,
)
