package com.seldaro.example.start

import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.example.awaitCallback

/** Group L2's jobs (store operations), run from the start against the backend stand-in. */
suspend fun runGroupL2Jobs() {
    runAuditLogJob()
}

suspend fun runAuditLogJob() {
    val audit = AuditLogNetwork.shared()
    val business = "audit-business"
    audit.createAsync(CreateAuditLogRequest(business, "user-1", "PRODUCT_UPDATED", "PRODUCT", "p-1", "price 10 -> 12")).getOrThrow()
    val created = awaitCallback { audit.create(CreateAuditLogRequest(business, "user-2", "ORDER_CANCELLED", "ORDER", "o-7"), it) }
    println("audit log created: ${created.payload}")
    val orders = audit.retrieveAsync(RetrieveAuditLogRequest(business, entityType = "ORDER")).getOrThrow()
    println("audit log of orders: ${orders.payload.map { "${it.action} ${it.entityId} by ${it.userId}" }}")
    val all = awaitCallback { audit.retrieve(RetrieveAuditLogRequest(business), it) }
    println("audit log of the business: ${all.payload.map { it.action }}")
}
