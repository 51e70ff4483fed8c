/*
 * Serializable ticket-update payload whose fields all default, so absent fields decode as empty
 * strings.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * Null tags stays distinct from an empty tag list.
 */
@Serializable
data class WireUpdateTicketRequest(
    val subject: String = "",
    val description: String = "",
    val priority: String = "",
    val category: String = "",
    val tags: List<String>? = null,
)
