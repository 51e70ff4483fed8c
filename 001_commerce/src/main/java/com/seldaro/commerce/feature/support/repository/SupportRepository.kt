/*
 * Keeps support ticket state in memory as three MutableStateFlows exposed read-only, and clear
 * resets them to their starting defaults: an empty SupportTicket and two empty lists.
 */
package com.seldaro.commerce.feature.support.repository

import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SupportRepository : ISupportRepository {
    private val _currentTicket: MutableStateFlow<SupportTicket> = MutableStateFlow(SupportTicket())
    override val currentTicket: StateFlow<SupportTicket>
        get() = _currentTicket

    /**
     * Emitting into a StateFlow never suspends, and a value equal to the current one is not
     * re-delivered to collectors.
     */
    override suspend fun emitCurrentTicket(value: SupportTicket) = _currentTicket.emit(value)

    private val _allTickets: MutableStateFlow<List<SupportTicket>> = MutableStateFlow(ArrayList())
    override val allTickets: StateFlow<List<SupportTicket>>
        get() = _allTickets

    override suspend fun emitAllTickets(value: List<SupportTicket>) = _allTickets.emit(value)

    private val _ticketComments: MutableStateFlow<List<TicketComment>> = MutableStateFlow(ArrayList())
    override val ticketComments: StateFlow<List<TicketComment>>
        get() = _ticketComments

    override suspend fun emitTicketComments(value: List<TicketComment>) = _ticketComments.emit(value)

    /**
     * Assigns each value directly, so it can be called outside a coroutine.
     */
    fun clear() {
        _currentTicket.value = SupportTicket()
        _allTickets.value = ArrayList()
        _ticketComments.value = ArrayList()
    }
}
