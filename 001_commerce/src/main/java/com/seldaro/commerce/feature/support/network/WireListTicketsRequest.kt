package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * Filter and paging parameters for listing support tickets.
 *
 * Empty strings mean "no filter"; paging starts at page 1 with 20 items per page.
 */
@Serializable
internal data class WireListTicketsRequest(
    val businessId: String = "",
    val status: String = "",
    val priority: String = "",
    val category: String = "",
    val assignedTo: String = "",
    val page: Int = 1,
    val limit: Int = 20,
)
