/*
 * Checks the notification config calls of the shared NotificationConfigNetwork, which offers each
 * call both with a callback and as a suspending Async form that returns a Result. One test takes a
 * config through create, list, filtered retrieve, update and delete. The other test checks that an
 * unknown id fails in both forms. Both tests use one business id, and the list assertion expects
 * only the two configs made here under it.
 */
package com.seldaro.commerce.feature.notification

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.notification.config.network.NotificationConfigNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.DeleteNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.UpdateNotificationConfigRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NotificationConfigJobTest {
    init { TestStart.ensure() }

    private val configs = NotificationConfigNetwork.shared()
    private val business = "config-business"

    @Test
    fun `a provider config is created, retrieved by provider, updated and deleted`() = runBlocking {
        val smtp = awaitCallback { configs.create(CreateNotificationConfigRequest(business, "smtp", "EMAIL"), it) }!!.payload!!
        configs.createAsync(CreateNotificationConfigRequest(business, "gateway", "SMS")).getOrThrow()
        // Without a provider, retrieve lists every config of the business in creation order; with
        // a provider, the next call narrows the list to smtp.
        assertEquals(listOf("smtp", "gateway"), awaitCallback { configs.retrieve(business) { r -> it(r) } }?.payload?.map { it.provider })
        assertEquals(listOf(smtp.id), configs.retrieveAsync(business, "smtp").getOrThrow().payload?.map { it.id })

        // The update sends only the id, the business and isEnabled; the provider must stay smtp.
        val off = configs.updateAsync(UpdateNotificationConfigRequest(smtp.id!!, business, isEnabled = false)).getOrThrow().payload
        assertEquals("smtp" to false, off?.let { it.provider to it.isEnabled })
        assertEquals("SUCCESS", awaitCallback { configs.delete(DeleteNotificationConfigRequest(smtp.id!!, business), it) }?.status)
    }

    @Test
    fun `changing an unknown config fails as a 404 server error, and as null through a callback`() = runBlocking {
        val error = configs.deleteAsync(DeleteNotificationConfigRequest("no-such-config", business)).exceptionOrNull()
        // The Result form gives ApiError.Server with status 404, while the callback form of update
        // gives null.
        assertTrue(error is ApiError.Server && error.status == 404)
        assertNull(awaitCallback { configs.update(UpdateNotificationConfigRequest("no-such-config", business), it) })
    }
}
