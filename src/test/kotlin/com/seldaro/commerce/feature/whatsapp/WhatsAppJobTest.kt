package com.seldaro.commerce.feature.whatsapp

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.whatsapp.handler.WhatsAppHandler
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.commerce.feature.whatsapp.network.deleteConfig
import com.seldaro.commerce.feature.whatsapp.network.updateTemplate
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.DELIVERED
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.FAILED
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.READ
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus.SENT
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus.APPROVED
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus.PENDING
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus.REJECTED
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.commerce.awaitCallback
import com.seldaro.stubs.backend.rules.WHATSAPP_CONFIG
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class WhatsAppJobTest {
    private val backend = TestStart.ensure()
    private val network = SeldaroKoin.get<WhatsBaseNetwork>()
    private val handler = WhatsAppHandler.shared()

    private fun record(vararg fields: Pair<String, String>) = JsonObject(fields.associate { (k, v) -> k to JsonPrimitive(v) })

    @Test
    fun `a template is approved and another deleted, the config removed`() = runBlocking {
        val business = "whatsapp-test"
        val a = backend.create("whatsapp", record("businessId" to business, "name" to "a", "status" to "PENDING"))["id"].toString().trim('"')
        val b = backend.create("whatsapp", record("businessId" to business, "name" to "b"))["id"].toString().trim('"')
        backend.create(WHATSAPP_CONFIG, record("businessId" to business, "phoneNumber" to "+15550001"))
        val approved = awaitCallback { cb -> network.updateTemplate(UpdateWhatsAppTemplateRequest(a, business, status = APPROVED)) { cb(it) } }
        assertEquals(listOf("a", "APPROVED"), listOf(approved?.payload?.name, approved?.payload?.status?.name))
        assertEquals("b", awaitCallback { cb -> network.deleteTemplate(DeleteWhatsAppTemplateRequest(b, business)) { cb(it) } }?.payload?.name)
        assertNull(awaitCallback { cb -> network.deleteTemplate(DeleteWhatsAppTemplateRequest(b, business)) { cb(it) } })
        assertEquals("+15550001", awaitCallback { cb -> network.deleteConfig(business) { cb(it) } }?.payload?.phoneNumber)
        assertNull(awaitCallback { cb -> network.deleteConfig(business) { cb(it) } })
    }

    @Test
    fun `phone numbers are E164`() {
        assertTrue(handler.isValidPhoneNumber("+919812345678"))
        assertFalse(handler.isValidPhoneNumber("919812345678"))
        assertFalse(handler.isValidPhoneNumber("+0123456"))
        assertFalse(handler.isValidPhoneNumber("+1234567890123456"))
    }

    @Test
    fun `template and message transitions, delivery and read rates`() {
        assertTrue(handler.isValidTemplateTransition(REJECTED, PENDING))
        assertFalse(handler.isValidTemplateTransition(APPROVED, REJECTED))
        assertFalse(handler.isValidTemplateTransition(PENDING, PENDING))
        assertTrue(handler.isValidMessageTransition(SENT, FAILED))
        assertFalse(handler.isValidMessageTransition(SENT, READ))
        assertFalse(handler.isValidMessageTransition(READ, DELIVERED))
        assertEquals(80.0, handler.calculateDeliveryRate(50, 40))
        assertEquals(0.0, handler.calculateReadRate(0, 3))
    }
}
