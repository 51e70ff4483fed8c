/*
 * Declares three observable pieces of support state, each read as a StateFlow and replaced only
 * through its paired suspend emit method.
 */
package com.seldaro.commerce.feature.support.repository

import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.coroutines.flow.StateFlow

interface ISupportRepository {
    /**
     * Always holds a value, so new collectors receive the latest one at once.
     */
    val currentTicket: StateFlow<SupportTicket>
    suspend fun emitCurrentTicket(value: SupportTicket)

    val allTickets: StateFlow<List<SupportTicket>>
    suspend fun emitAllTickets(value: List<SupportTicket>)

    val ticketComments: StateFlow<List<TicketComment>>
    suspend fun emitTicketComments(value: List<TicketComment>)
}
