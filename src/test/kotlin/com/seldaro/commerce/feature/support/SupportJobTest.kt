/*
 * Tests support tickets at two levels: the shared network client against the backend, and the
 * shared handler's local rules. A ticket goes through its full lifecycle using both the callback
 * and Result forms, raw backend records check how statuses and reporter fields are mapped, and a
 * missing ticket checks the callback's null. The last test needs no backend and pins which
 * transitions, reopenings, priorities and categories the handler accepts.
 */
package com.seldaro.commerce.feature.support

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.support.handler.SupportHandler
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SupportJobTest {
    /**
     * ensure returns the test backend, used below to write raw ticket records that bypass the
     * client's mapping.
     */
    private val backend = TestStart.ensure()
    private val support = SupportNetwork.shared()
    private val handler = SupportHandler.shared()

    @Test
    fun `a ticket is created, assigned, commented, resolved, closed and reopened`() = runBlocking {
        // awaitCallback waits on the callback form; its response carries the ticket, and a new
        // ticket starts OPEN.
        val created = awaitCallback { support.createTicket(CreateSupportTicketRequest("support-test", "ann", "Late", priority = "HIGH"), it) }!!.ticket!!
        assertEquals("OPEN", created.status)
        // Assigning an agent moves the ticket to IN_PROGRESS.
        assertEquals("IN_PROGRESS", support.assignTicketAsync(AssignSupportTicketRequest(created.id, "agent")).getOrThrow().ticket?.status)
        assertEquals("Hi", support.addCommentAsync(AddTicketCommentRequest(created.id, "Hi")).getOrThrow().body)
        // Only "Hi" exists when comments are read, so the list must hold exactly that one body.
        assertEquals(listOf("Hi"), support.retrieveCommentsAsync(RetrieveTicketCommentsRequest(created.id)).getOrThrow().payload.map { it.body })
        assertTrue(support.addCommentAsync(AddTicketCommentRequest(created.id, "Note", isInternal = true)).getOrThrow().isInternal)
        assertEquals("RESOLVED", support.resolveTicketAsync(ResolveSupportTicketRequest(created.id, "done")).getOrThrow().ticket?.status)
        // A RESOLVED ticket cannot be reopened: the Result holds a server error with status 409,
        // and the ticket must be closed first.
        val early = support.reopenTicketAsync(ReopenSupportTicketRequest(created.id)).exceptionOrNull()
        assertTrue(early is ApiError.Server && early.status == 409)
        assertEquals("CLOSED", support.closeTicketAsync(CloseSupportTicketRequest(created.id)).getOrThrow().ticket?.status)
        assertEquals("OPEN", support.reopenTicketAsync(ReopenSupportTicketRequest(created.id)).getOrThrow().ticket?.status)
    }

    @Test
    fun `server statuses and reporter fields are mapped both ways`() = runBlocking {
        // The record uses the backend's names, status AWAITING_CUSTOMER plus userId and
        // reporterName, which the client must map to its own.
        val waiting = backend.create("support/tickets", JsonObject(mapOf(
            "businessId" to JsonPrimitive("support-map"), "status" to JsonPrimitive("AWAITING_CUSTOMER"),
            "userId" to JsonPrimitive("u-9"), "reporterName" to JsonPrimitive("Dee"),
        )))
        backend.create("support/tickets", JsonObject(mapOf("businessId" to JsonPrimitive("support-map"), "status" to JsonPrimitive("REOPENED"))))
        // Filtering by the client's WAITING_ON_CUSTOMER must be translated back to the backend's
        // status, so only the first record is found.
        val found = support.retrieveTicketsAsync(RetrieveSupportTicketsRequest("support-map", status = "WAITING_ON_CUSTOMER")).getOrThrow().tickets
        // The id is a JSON element whose toString keeps its quotes, so they are trimmed before
        // comparing.
        assertEquals(listOf(waiting["id"].toString().trim('"')), found.map { it.id })
        assertEquals(listOf("WAITING_ON_CUSTOMER", "u-9", "Dee"), found.single().let { listOf(it.status, it.customerId, it.customerName) })
        assertEquals(listOf("OPEN", "WAITING_ON_CUSTOMER"), support.retrieveTicketsAsync(RetrieveSupportTicketsRequest("support-map")).getOrThrow().tickets.map { it.status }.sorted())
    }

    @Test
    fun `closing a ticket the backend does not hold calls back with null`() = runBlocking {
        // Closing an unknown ticket calls back with null instead of a response.
        assertNull(awaitCallback { support.closeTicket(CloseSupportTicketRequest("no-such-ticket"), it) })
    }

    @Test
    fun `transitions, reopening and priorities`() {
        // A ticket waiting on the customer may go back to IN_PROGRESS, but OPEN cannot skip to
        // RESOLVED and CLOSED cannot go straight to OPEN.
        assertTrue(handler.isValidTransition("WAITING_ON_CUSTOMER", "IN_PROGRESS"))
        assertFalse(handler.isValidTransition("OPEN", "RESOLVED"))
        assertFalse(handler.isValidTransition("CLOSED", "OPEN"))
        // canReopen accepts CLOSED and refuses RESOLVED, matching the 409 seen in the lifecycle
        // test.
        assertFalse(handler.canReopen("RESOLVED"))
        assertTrue(handler.canReopen("CLOSED"))
        // Priority names are case-sensitive: URGENT weighs 4, LOW 1, and lowercase "urgent" is
        // unknown and weighs 0.
        assertEquals(listOf(4, 1, 0), listOf("URGENT", "LOW", "urgent").map { handler.priorityWeight(it) })
        assertFalse(handler.isValidPriority("CRITICAL"))
        assertTrue(handler.isValidCategory("RETURN"))
    }
}
