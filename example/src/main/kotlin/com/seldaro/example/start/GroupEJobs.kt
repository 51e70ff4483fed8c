package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Stores a record in the backend through its create op: the input the jobs below work on. */
suspend fun seedRecord(resource: String, json: String) {
    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/$resource/", "CREATE")) {
        contentType(ContentType.Application.Json)
        setBody(json)
    }
}

/** A short run of the orders-and-checkout jobs (group E) against the backend. */
suspend fun runGroupEJobs() {
    val businessId = BusinessHandler.shared().getMyBusinessId()

    // Delivery tracking: a shipment in transit, looked up by number and by order.
    seedRecord(
        "delivery-tracking",
        """{"orderId":"order-e1","businessId":"$businessId","trackingNumber":"TRK-E1","status":"IN_TRANSIT",
           "timeline":[{"status":"PICKED_UP"},{"status":"IN_TRANSIT","isCurrent":true}]}""",
    )
    val delivery = DeliveryTrackingHandler.shared()
    val byNumber = delivery.trackByNumberAsync("TRK-E1")
    println("delivery by number: $byNumber")
    println("delivery by order: ${delivery.trackByOrderAsync("order-e1", businessId)}")
    println("deliveries of order: ${delivery.listByOrderAsync("order-e1", businessId)?.size}")
    byNumber?.let {
        println("delivery progress ${delivery.progressFraction(it)}, terminal ${delivery.isTerminal(it)}, " +
            "current ${delivery.currentEvent(it)}")
    }
    println("delivery unknown number: ${delivery.trackByNumberAsync("TRK-NONE")}")
}
