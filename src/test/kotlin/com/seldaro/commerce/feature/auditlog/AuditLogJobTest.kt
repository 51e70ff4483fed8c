/*
 * Records audit entries through the network client and reads them back filtered by entity type. It
 * also checks that a stored record the client cannot decode makes the callback retrieve pass null.
 */
package com.seldaro.commerce.feature.auditlog

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AuditLogJobTest {
    init { TestStart.ensure() }

    private val audit = AuditLogNetwork.shared()

    @Test
    fun `entries are recorded and retrieved by entity type`() = runBlocking {
        val business = "audit-test"
        audit.createAsync(CreateAuditLogRequest(business, "u1", "PRODUCT_UPDATED", "PRODUCT", "p-1")).getOrThrow()
        audit.createAsync(CreateAuditLogRequest(business, "u2", "ORDER_CANCELLED", "ORDER", "o-1")).getOrThrow()
        // Only the ORDER entry comes back, so entityType filters out the PRODUCT entry.
        val orders = audit.retrieveAsync(RetrieveAuditLogRequest(business, entityType = "ORDER")).getOrThrow()
        assertEquals(listOf("ORDER_CANCELLED"), orders.payload.map { it.action })
    }

    @Test
    fun `a retrieve whose answer cannot be decoded calls back with null`() = runBlocking {
        // Writes a record directly into the backend's audit-log collection, bypassing the client.
        // The record has only businessId and an empty details object, so decoding it fails.
        TestStart.backend.create("audit-log", JsonObject(mapOf("businessId" to JsonPrimitive("audit-broken"), "details" to JsonObject(emptyMap()))))
        assertNull(awaitCallback { audit.retrieve(RetrieveAuditLogRequest("audit-broken"), it) })
    }
}
