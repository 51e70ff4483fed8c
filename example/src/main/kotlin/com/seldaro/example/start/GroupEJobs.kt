package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.commerce.feature.fulfillment.handler.FulfillmentHandler
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.commerce.feature.returns.handler.ReturnHandler
import com.seldaro.commerce.feature.returns.network.ReturnNetwork
import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.commerce.feature.sale.repository.SaleRepository
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.DeleteSaleRequest
import com.seldaro.core.feature.sale.network.RetrieveSaleRequest
import com.seldaro.core.feature.sale.network.UpdateSaleRequest
import com.seldaro.core.network.AppJson
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.table.sale.SaleDatabaseTable
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.status.ReturnStatus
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

    runFulfillmentJob(businessId)
    runReturnJob(businessId)
    runSaleJob(businessId)
}

/** Fulfillment: an order's items picked and packed, each step checked against the pipeline. */
suspend fun runFulfillmentJob(businessId: String) {
    val handler = FulfillmentHandler.shared()
    val network = FulfillmentNetwork.shared()
    val items = listOf(FulfillmentItem("p-1", quantity = 2), FulfillmentItem("p-2", quantity = 1))
    val created = network.createAsync(CreateFulfillmentRequest("order-e1", businessId, "PENDING", items))
        .getOrNull()?.payload!!
    println("fulfillment created: $created")
    println("fulfillment next from PENDING: ${handler.nextStatuses("PENDING")}, " +
        "PACKED -> SHIPPED valid: ${handler.isValidTransition("PACKED", "SHIPPED")}")
    val partlyPicked = items.map { it.copy(pickedQuantity = 1) }
    println("fully picked with one each: ${handler.isFullyPicked(created, partlyPicked)}")
    val picked = network.pickItemsAsync(
        PickItemsRequest(created.id!!, "PICKED", items.map { it.copy(pickedQuantity = it.quantity) })
    ).getOrNull()?.payload!!
    println("picked: ${picked.status}, fully picked ${handler.isFullyPicked(picked, picked.items)}, " +
        "fully packed ${handler.isFullyPacked(picked, picked.items)}")
    val packed = network.packItemsAsync(
        PackItemsRequest(created.id!!, "PACKED", picked.items.map { it.copy(packedQuantity = it.quantity) })
    ).getOrNull()?.payload!!
    println("packed: ${packed.status}, fully packed ${handler.isFullyPacked(packed, packed.items)}")
    val listed = network.retrieveAsync(RetrieveFulfillmentRequest("order-e1", businessId)).getOrNull()?.payload
    handler.repository.emitAllFulfillments(listed.orEmpty())
    println("fulfillments of order: ${handler.repository.allFulfillments.value.map { it.status }}")
}

/** Returns: a return requested, listed, approved; a move that skips steps is refused locally. */
suspend fun runReturnJob(businessId: String) {
    val handler = ReturnHandler.shared()
    val network = ReturnNetwork.shared()
    val created = network.createAsync(CreateReturnRequestBody("order-e1", businessId, "Wrong size")).getOrNull()?.payload!!
    println("return requested: $created")
    ReturnRepository.shared().emitAllReturns(
        network.retrieveAsync(RetrieveReturnRequestBody(businessId)).getOrNull()?.payload.orEmpty()
    )
    val found = handler.findById(created.id)!!
    println("returns listed: ${handler.allReturns.value.size}, found ${found.id}")
    if (handler.isValidTransition(found.status, ReturnStatus.APPROVED)) {
        println("approve: ${network.approveAsync(ReturnActionRequest(found.id, ReturnStatus.APPROVED)).getOrNull()?.payload}")
    }
    println("APPROVED -> REFUNDED valid: ${handler.isValidTransition(ReturnStatus.APPROVED, ReturnStatus.REFUNDED)}")
}

/** Sales: created (one and several), listed, updated, deleted; a sale queued offline replayed. */
suspend fun runSaleJob(businessId: String) {
    val network = SaleNetwork.shared()
    val userId = com.seldaro.auth.core.handler.AuthHandler.shared().getUserId()
    val tea = CreateSaleRequest(userId, businessId, "Tea", 2, Money.fromDouble(40.0), Money.fromDouble(80.0))
    val sale = network.createAsync(tea).getOrNull()?.payload!!
    println("sale created: $sale")
    val more = network.createAllAsync(listOf(tea.copy(productName = "Coffee"), tea.copy(productName = "Cake")))
    println("sales created together: ${more.map { it.getOrNull()?.payload?.productName }}")
    println("sale updated: ${network.updateAsync(UpdateSaleRequest(sale.id!!, 3, Money.fromDouble(120.0))).getOrNull()?.payload}")
    println("sale deleted: ${network.deleteAsync(DeleteSaleRequest(sale.id!!)).getOrNull()?.payload?.id}")
    SeldaroKoin.get<SaleRepository>().emitAllSales(network.retrieveAsync(RetrieveSaleRequest(businessId)).getOrNull()?.payload.orEmpty())
    println("sales listed: ${SeldaroKoin.get<SaleRepository>().allSales.value.map { it.productName }}")

    // A sale made while offline waits in the queue; the replay sends it and stores it locally.
    registerGroupESyncHandlers()
    val offline = tea.copy(productName = "Offline scone")
    Sync.repository.insertEvent("sale-offline-1", "SALE_CREATED", AppJson.json.encodeToString(CreateSaleRequest.serializer(), offline), 1L)
    val replayed = Sync.manager.replayPending()
    println("replayed: ${replayed.map { (event, result) -> "${event.eventType} -> $result" }}")
    println("local sales: ${SaleDatabaseTable().retrieveAll(businessId).map { it.productName }}")
}
