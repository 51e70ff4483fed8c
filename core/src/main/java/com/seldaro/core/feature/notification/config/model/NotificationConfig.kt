package com.seldaro.core.feature.notification.config.model

import kotlinx.serialization.Serializable

/** A business's set-up of one notification provider. */
@Serializable
data class NotificationConfig(
    val id: String? = null,
    val businessId: String = "",
    val provider: String = "",
    val channel: String = "",
    val isEnabled: Boolean = true,
)
