/*
 * Holds the support ticket and its comments, linked by TicketComment.ticketId. Every field has a
 * default, so partial JSON still decodes.
 */
package com.seldaro.core.feature.support.model

import kotlinx.serialization.Serializable

/** A customer's support ticket; status is OPEN, IN_PROGRESS, WAITING_ON_CUSTOMER, RESOLVED or CLOSED. */
@Serializable
data class SupportTicket(
    val id: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val customerEmail: String = "",
    val subject: String = "",
    val description: String = "",
    val priority: String = "",
    val category: String = "",
    val status: String = "",
    val assignedTo: String = "",
    val resolution: String = "",
    val tags: List<String> = emptyList(),
)

/**
 * isInternal and attachments default to false and empty; authorName is the only nullable field,
 * and createdAt is text.
 */
@Serializable
data class TicketComment(
    val id: String = "",
    val ticketId: String = "",
    val body: String = "",
    val authorName: String? = null,
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList(),
    val createdAt: String = "",
)
