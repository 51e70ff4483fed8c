/*
 * Request and reply bodies for the support ticket endpoints. They cover create, a filtered paged
 * listing, update, and the assign, resolve, close and reopen steps keyed by ticket id, plus
 * comments. Ticket replies put the ticket or the list at top level under ticket or tickets, while
 * the comment list comes under payload.
 */
package com.seldaro.core.feature.support.network

import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.serialization.Serializable

@Serializable
data class CreateSupportTicketRequest(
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

/** Empty filters match every ticket; `page` is 0-based. */
@Serializable
data class RetrieveSupportTicketsRequest(
    val businessId: String = "",
    val status: String = "",
    val priority: String = "",
    val category: String = "",
    val assignedTo: String = "",
    val page: Int = 0,
    val limit: Int = 20,
)

/**
 * Unlike the update requests of other features, every field here is a non-null value defaulting to
 * empty, so no null marks a field as untouched. There is no businessId.
 */
@Serializable
data class UpdateSupportTicketRequest(
    val id: String = "",
    val subject: String = "",
    val description: String = "",
    val priority: String = "",
    val category: String = "",
    val tags: List<String> = emptyList(),
)

@Serializable
data class AssignSupportTicketRequest(val id: String = "", val assignedTo: String = "")

@Serializable
data class ResolveSupportTicketRequest(val id: String = "", val resolution: String = "")

@Serializable
data class CloseSupportTicketRequest(val id: String = "")

@Serializable
data class ReopenSupportTicketRequest(val id: String = "")

/**
 * There is no author field here; authorName exists only on TicketComment and
 * TicketCommentResponse.
 */
@Serializable
data class AddTicketCommentRequest(
    val ticketId: String = "",
    val body: String = "",
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList(),
)

@Serializable
data class RetrieveTicketCommentsRequest(val ticketId: String = "")

@Serializable
data class SupportTicketResponse(val status: String = "", val message: String = "", val ticket: SupportTicket? = null)

@Serializable
data class SupportTicketListResponse(val status: String = "", val message: String = "", val tickets: List<SupportTicket> = emptyList())

/** One comment, as the server answers it (the comment's fields beside the envelope's status). */
@Serializable
data class TicketCommentResponse(
    val id: String = "",
    val ticketId: String = "",
    val body: String = "",
    val createdAt: String = "",
    val authorName: String? = null,
    val isInternal: Boolean = false,
    val attachments: List<String> = emptyList(),
)

/**
 * Comments arrive under payload, unlike SupportTicketListResponse, whose list sits under tickets.
 */
@Serializable
data class TicketCommentListResponse(val status: String = "", val message: String = "", val payload: List<TicketComment> = emptyList())
