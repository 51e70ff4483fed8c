package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * The create-ticket wire: the core request's fields, flat.
 */
@Serializable
data class WireCreateTicketRequest(
    val businessId: String = "",
    val customerId: String = "",
    val subject: String = "",
    val description: String = "",
    val priority: String = "",
    val category: String = "",
    val customerName: String = "",
    val customerEmail: String = "",
    val tags: List<String> = emptyList(),
)
