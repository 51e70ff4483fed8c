package com.seldaro.core.feature.digital.model

import kotlinx.serialization.Serializable

@Serializable
data class DigitalProduct(
    val id: String? = null,
    val name: String = "",
    val fileUrl: String = "",
    /** Size of the file in bytes. */
    val fileSize: Long = 0,
    /** Downloads allowed per delivery; zero or below means no limit. */
    val maxDownloads: Int = 0,
    val businessId: String = "",
)

@Serializable
data class DigitalDelivery(
    val id: String? = null,
    val productId: String = "",
    val customerId: String = "",
    /** PENDING, DELIVERED, REVOKED ... */
    val status: String = "",
    val downloadCount: Int = 0,
    /** Zero or below means no limit. */
    val maxDownloads: Int = 0,
    /** ISO-8601 date-time after which the link no longer works; none: never expires. */
    val expiresAt: String? = null,
)
