package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.preorder.handler.PreOrderHandler
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.core.feature.preorder.model.PreOrderStatus
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest

/** A short run of the order extras (group F) against the backend stand-in. */
suspend fun runGroupFJobs() {
    val businessId = BusinessHandler.shared().business.value.id
    runPreOrderJob(businessId)
}

private suspend fun runPreOrderJob(businessId: String) {
    val handler = PreOrderHandler.shared()
    val network = PreOrderNetwork.shared()
    val order = network.createPreOrderAsync(
        CreatePreOrderRequest(businessId, "p-9", "c-1", quantity = 2, totalAmount = 100.0, depositAmount = 30.0)
    ).getOrThrow().payload!!
    handler.repository.emitPreOrder(order)
    println("pre-order: $order, remaining balance: ${handler.calculateRemainingBalance(order.totalAmount, order.depositAmount)}")
    var current = order
    for (next in listOf(PreOrderStatus.AVAILABLE, PreOrderStatus.CONFIRMED, PreOrderStatus.AVAILABLE)) {
        val valid = handler.isValidTransition(current.status, next)
        println("pre-order ${current.status} -> $next valid: $valid")
        if (!valid) continue
        var moved: PreOrderResponse? = null
        network.updatePreOrderStatus(UpdatePreOrderStatusRequest(current.id!!, next)) { moved = it }
        current = moved!!.payload!!
    }
    println("fulfil: ${network.fulfillPreOrderAsync(FulfillPreOrderRequest(current.id!!)).map { it.payload?.status }}")
    println("after fulfilment, FULFILLED -> CANCELLED valid: ${handler.isValidTransition(PreOrderStatus.FULFILLED, PreOrderStatus.CANCELLED)}")
    val other = network.createPreOrderAsync(CreatePreOrderRequest(businessId, "p-9", "c-2", 1, 40.0, 50.0)).getOrThrow().payload!!
    println("overpaid remaining balance: ${handler.calculateRemainingBalance(other.totalAmount, other.depositAmount)}")
    println("cancel: ${network.cancelPreOrderAsync(CancelPreOrderRequest(other.id!!, "changed mind")).map { it.payload?.status }}")
    println("cancel unknown: ${network.cancelPreOrderAsync(CancelPreOrderRequest("no-such-pre-order"))}")
    val listed = network.listPreOrdersAsync(ListPreOrdersRequest(businessId)).getOrThrow().payload
    handler.repository.emitAllPreOrders(listed)
    println("pre-orders: ${handler.repository.allPreOrders.value.map { "${it.id}:${it.customerId} ${it.status}" }}")

    var reply: BackorderConfigResponse? = null
    network.createBackorderConfig(CreateBackorderConfigRequest(businessId, "p-9", maxAllowed = 2)) { reply = it }
    var config = reply!!.payload!!
    repeat(3) {
        val accepted = handler.canAcceptBackorder(config.currentCount, config.maxAllowed)
        println("backorder ${config.currentCount + 1} of max ${config.maxAllowed} accepted: $accepted")
        if (accepted) {
            network.updateBackorderConfig(UpdateBackorderConfigRequest(config.id!!, currentCount = config.currentCount + 1)) { reply = it }
            config = reply!!.payload!!
        }
    }
    handler.repository.emitBackorderConfig(config)
    println("backorder config: ${handler.repository.backorderConfig.value}")
}
