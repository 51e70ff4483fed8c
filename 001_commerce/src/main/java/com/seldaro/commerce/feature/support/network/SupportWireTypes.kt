package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest

// MARK: - Request flatteners

/** Flatten core `CreateSupportTicketRequest` onto the create-ticket wire. */
internal fun CreateSupportTicketRequest.toWire() = WireCreateTicketRequest(
    businessId = businessId,
    customerId = customerId,
    subject = subject,
    description = description,
    priority = priority,
    category = category,
    customerName = customerName,
    customerEmail = customerEmail,
    tags = tags,
)

/** Flatten core `RetrieveSupportTicketsRequest` onto the list-tickets wire.
 *  Maps the caller's 0-based `page` to a 1-based page (at least 1) and
 *  converts the status filter to the server's status value. */
internal fun RetrieveSupportTicketsRequest.toWire() = WireListTicketsRequest(
    businessId = businessId,
    status = SupportWire.statusToServer(status),
    priority = priority,
    category = category,
    assignedTo = assignedTo,
    page = maxOf(page + 1, 1),
    limit = limit,
)

/** Flatten core `UpdateSupportTicketRequest` onto the update-ticket wire.
 *  `tags` is sent only when non-empty; otherwise it is left null. */
internal fun UpdateSupportTicketRequest.toWire() = WireUpdateTicketRequest(
    subject = subject,
    description = description,
    priority = priority,
    category = category,
    tags = tags.takeIf { it.isNotEmpty() },
)
