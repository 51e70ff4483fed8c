/*
 * Checks the offline-replay set-up. Each of the three event types gets a handler in the sync
 * manager, and registerEach drops entries whose handler fails to build or to register while
 * keeping the others.
 */
package com.seldaro.commerce

import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class StartJobTest {
    init { TestStart.ensure() }

    @Test
    fun `the start registers an offline-replay handler for each event type`() {
        val types = setOf("ORDER_CREATED", "SALE_CREATED", "PAYMENT_PROCESSED")
        // The set must match exactly, so an extra or missing event type fails the test.
        assertEquals(types, CommerceSync.registeredEventTypes)
        types.forEach { assertNotNull(Sync.manager.handlerFor(it)) }
    }

    @Test
    fun `a handler that fails to build or register is skipped and the rest still register`() {
        val handler = object : SyncHandler { override suspend fun handle(event: com.seldaro.core.feature.sync.model.SyncEvent) = SyncResult.Success }
        // B's factory throws and C's registration throws, so only A and D are reported as
        // registered.
        val registered = CommerceSync.registerEach(
            listOf("A" to { handler }, "B" to { error("cannot build") }, "C" to { handler }, "D" to { handler }),
        ) { name, _ -> if (name == "C") throw IllegalStateException("refused") }
        assertEquals(setOf("A", "D"), registered)
    }
}
