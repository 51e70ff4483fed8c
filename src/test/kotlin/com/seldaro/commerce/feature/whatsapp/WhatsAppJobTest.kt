/*
 * Tests the WhatsApp feature at two levels: the network interface from SeldaroKoin, with callbacks
 * awaited one at a time, and the pure rules of WhatsAppHandler. The first test takes a config and
 * two templates through create, send, list, update and delete under one business id, so each step
 * sees what earlier steps stored. The second checks that a callback which throws is called once.
 * The last two need no backend.
 */
package com.seldaro.commerce.feature.whatsapp

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.IWhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.DELIVERED
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.FAILED
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.READ
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.SENT
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus.APPROVED
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus.PENDING
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus.REJECTED
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateResponse
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class WhatsAppJobTest {
    init { TestStart.ensure() }

    /**
     * Taken as the interface; the first test casts it to WhatsBaseNetwork to reach
     * deleteTemplateCall directly.
     */
    private val network = SeldaroKoin.get<IWhatsBaseNetwork>()
    private val handler = WhatsAppHandler.shared()

    @Test
    fun `a config and two templates are made, messages sent and listed, a template approved, one and the config deleted`() = runBlocking {
        val b = "whatsapp-test"
        // Each !! stops the test at the step whose callback gets null, which is how these calls
        // report failure.
        awaitCallback<CreateWhatsAppConfigResponse?> { network.createConfig(CreateWhatsAppConfigRequest(b, "pn-1", "+15550001"), it) }!!
        // The body has numbered placeholders; the template send below fills {{1}} and {{2}} from
        // its parameter list, in order.
        val shipped = awaitCallback<CreateWhatsAppTemplateResponse?> { network.createTemplate(CreateWhatsAppTemplateRequest(b, "order_shipped", body = "Hi {{1}}, order {{2}} shipped"), it) }!!.payload!!
        val reminder = awaitCallback<CreateWhatsAppTemplateResponse?> { network.createTemplate(CreateWhatsAppTemplateRequest(b, "cart_reminder", body = "Your cart waits"), it) }!!.payload!!
        awaitCallback<SendWhatsAppMessageResponse?> { network.sendMessage(SendWhatsAppMessageRequest(b, "+15550002", "Hello"), it) }!!
        awaitCallback<SendWhatsAppTemplateMessageResponse?> { network.sendTemplateMessage(SendWhatsAppTemplateMessageRequest(b, "+15550003", "order_shipped", listOf("Ana", "42")), it) }!!
        val messages = awaitCallback<RetrieveWhatsAppMessagesResponse?> { network.retrieveMessages(RetrieveWhatsAppMessagesRequest(b), it) }!!.payload
        // Both messages are listed in send order with status SENT. The template message is stored
        // with its placeholders filled: Ana for {{1}}, 42 for {{2}}.
        assertEquals(listOf("+15550002 Hello SENT", "+15550003 Hi Ana, order 42 shipped SENT"), messages.map { "${it.to} ${it.body} ${it.status}" })
        awaitCallback<UpdateWhatsAppTemplateResponse?> { network.updateTemplate(UpdateWhatsAppTemplateRequest(shipped.id, b, status = APPROVED), it) }!!
        awaitCallback<DeleteWhatsAppTemplateResponse?> { network.deleteTemplate(DeleteWhatsAppTemplateRequest(reminder.id, b), it) }!!
        val templates = awaitCallback<RetrieveWhatsAppTemplatesResponse?> { network.retrieveTemplates(RetrieveWhatsAppTemplatesRequest(b), it) }!!.payload
        // cart_reminder was deleted and order_shipped approved, so only order_shipped remains,
        // with its new status.
        assertEquals(listOf("order_shipped APPROVED"), templates.map { "${it.name} ${it.status}" })
        // Deleting the config answers the removed config, which still carries its phone number.
        assertEquals("+15550001", awaitCallback<DeleteWhatsAppConfigResponse?> { network.deleteConfig(b, it) }!!.payload?.phoneNumber)
        // reminder is already gone, so deleting it again through the lower-level call gives null.
        assertNull(awaitCallback { cb -> (network as WhatsBaseNetwork).deleteTemplateCall(DeleteWhatsAppTemplateRequest(reminder.id, b)) { cb(it) } })
        // The interface method reports the same missing template as null.
        assertNull(awaitCallback { network.deleteTemplate(DeleteWhatsAppTemplateRequest(reminder.id, b), it) })
    }

    @Test
    fun `a callback that throws is not called again`() = runBlocking {
        val calls = mutableListOf<RetrieveWhatsAppMessagesResponse?>()
        // The callback records its argument, then throws. The count below shows the throw does not
        // lead to a second call.
        network.retrieveMessages(RetrieveWhatsAppMessagesRequest("whatsapp-once")) { calls += it; error("caller bug") }
        // Leaves time for any second call to arrive before counting.
        delay(500)
        assertEquals(1, calls.size)
    }

    @Test
    fun `phone numbers are E164`() {
        // E.164 means a plus sign, a first digit other than zero, and at most 15 digits.
        // 919812345678 lacks the plus, +0123456 starts with zero, and +1234567890123456 has 16
        // digits.
        assertTrue(handler.isValidPhoneNumber("+919812345678"))
        assertFalse(handler.isValidPhoneNumber("919812345678"))
        assertFalse(handler.isValidPhoneNumber("+0123456"))
        assertFalse(handler.isValidPhoneNumber("+1234567890123456"))
    }

    @Test
    fun `template and message transitions, delivery and read rates`() {
        // REJECTED may go back to PENDING. APPROVED may not move to REJECTED, and no status may
        // move to itself.
        assertTrue(handler.isValidTemplateTransition(REJECTED, PENDING))
        assertFalse(handler.isValidTemplateTransition(APPROVED, REJECTED))
        assertFalse(handler.isValidTemplateTransition(PENDING, PENDING))
        // A SENT message may fail. It cannot skip DELIVERED to reach READ, and READ cannot go back
        // to DELIVERED.
        assertTrue(handler.isValidMessageTransition(SENT, FAILED))
        assertFalse(handler.isValidMessageTransition(SENT, READ))
        assertFalse(handler.isValidMessageTransition(READ, DELIVERED))
        // The rate is the second count over the first, as a percentage: 40 of 50 gives 80.0.
        assertEquals(80.0, handler.calculateDeliveryRate(50, 40))
        // A base of 0 gives 0.0 instead of dividing by it, even with 3 as the second count.
        assertEquals(0.0, handler.calculateReadRate(0, 3))
    }
}
