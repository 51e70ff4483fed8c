package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Stores a record the backend itself keeps (no library call creates it) through the stand-in's create route. */
private suspend fun seedBackend(path: String, json: String) {
    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, "create")) {
        contentType(ContentType.Application.Json)
        setBody(json)
    }
}

/** A short run of the warehousing jobs (group C) against the backend stand-in. */
suspend fun runGroupCJobs() {
    val businessId = BusinessHandler.shared().business.value.id

    seedBackend("/api/inventory/health/", """{"businessId":"$businessId","productId":"p-1","status":"LOW"}""")
    val health = StockHealthNetwork.shared().retrieveAsync(RetrieveStockHealthRequest(businessId))
    StockHealthHandler.shared().repository.setAllData(health.getOrNull()?.payload)
    println("stock health: $health")

    seedBackend("/api/inventory/velocity/", """{"businessId":"$businessId","productId":"p-1","unitsPerDay":2.5}""")
    val velocity = InventoryVelocityNetwork.shared().retrieveAsync(RetrieveInventoryVelocityRequest(businessId))
    InventoryVelocityHandler.shared().getRepository().setAllData(velocity.getOrNull()?.payload)
    println("inventory velocity: $velocity")
}
