/*
 * Exercises NotificationTemplateHandler, which wraps template calls in callback and Async forms
 * and keeps the last listed templates in its templates state. One test takes a template through
 * create, list, preview, render, update and delete, including {{name}}-style placeholders filled
 * from a variables map. The other test checks how unknown ids fail.
 */
package com.seldaro.commerce.feature.notification

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.notification.template.handler.NotificationTemplateHandler
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NotificationTemplateJobTest {
    init { TestStart.ensure() }

    private val templates = NotificationTemplateHandler.shared()
    private val business = "template-business"

    @Test
    fun `a template is created, listed, previewed, rendered, updated and deleted`() = runBlocking {
        // The stored title keeps its placeholder unrendered.
        val made = awaitCallback { templates.create(business, "Shipped", "order.shipped", title = "Hi {{name}}", onResult = it) }
            ?.payload!!
        templates.createAsync(business, "Paid", "order.paid", channel = "EMAIL").getOrThrow()
        // The list callback's result is not used directly; the call fills templates.value, which
        // is read next.
        awaitCallback { templates.list(business, onResult = it) }
        assertEquals(listOf("Shipped", "Paid"), templates.templates.value.map { it.name })
        // Filtering by channel returns only Paid, the one template created with EMAIL.
        assertEquals(listOf("Paid"), templates.listAsync(business, channel = "EMAIL").getOrThrow().payload?.templates?.map { it.name })

        // A preview renders a body given inline without a stored template: Total {{total}} with
        // total set to 9 gives Total 9.
        val preview = templates.previewAsync(business, body = "Total {{total}}", variables = mapOf("total" to "9")).getOrThrow()
        assertEquals("Total 9", preview.payload?.body)
        // Render fills the stored title Hi {{name}} with name set to Ada.
        assertEquals("Hi Ada", awaitCallback { templates.render(made.id!!, business, mapOf("name" to "Ada"), it) }?.payload?.title)

        val updated = templates.updateAsync(UpdateNotificationTemplateRequest(id = made.id!!, businessId = business, name = "Sent"))
        // The update changes only the name; the title keeps its raw placeholder.
        assertEquals("Sent" to "Hi {{name}}", updated.getOrThrow().payload?.let { it.name to it.title })
        assertEquals("SUCCESS", templates.deleteAsync(made.id!!, business).getOrThrow().status)
    }

    @Test
    fun `a deleted or unknown template fails as a server error, and as null through a callback`() = runBlocking {
        val error = templates.renderAsync("no-such-template", business).exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404)
        assertNull(awaitCallback { templates.delete("no-such-template", business, it) })
        // An update carrying only an id fails; only isFailure is checked, not the error type.
        assertTrue(templates.updateAsync(UpdateNotificationTemplateRequest(id = "no-such-template")).isFailure)
    }
}
