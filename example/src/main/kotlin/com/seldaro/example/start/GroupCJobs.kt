package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.notification.handler.InventoryNotificationHandler
import com.seldaro.commerce.feature.inventory.restock.handler.RestockAlertHandler
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.commerce.feature.inventory.warehouse.handler.WarehouseHandler
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.handler.BinAssignmentHandler
import com.seldaro.commerce.feature.inventory.binAssignment.network.BinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.location.handler.StorageLocationHandler
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.batch.handler.InventoryBatchHandler
import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.transferOrder.handler.TransferOrderHandler
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesRequest
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseRequest
import com.seldaro.core.feature.inventory.notification.model.InventoryNotification
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.delay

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

    val warehouses = WarehouseNetwork.shared()
    val north = warehouses.createAsync(CreateWarehouseRequest("North", businessId, "store-1")).getOrThrow().payload!!
    val south = warehouses.createAsync(CreateWarehouseRequest("South", businessId, "store-1")).getOrThrow().payload!!
    println("warehouse update: ${warehouses.updateAsync(UpdateWarehouseRequest(north.id!!, "North Hub", businessId, "store-1")).map { it.payload }}")
    println("warehouse get: ${warehouses.retrieveAsync(RetrieveWarehouseRequest(south.id!!, businessId)).map { it.payload }}")
    println("warehouse delete: ${warehouses.deleteAsync(DeleteWarehouseRequest(south.id!!, businessId)).map { it.payload?.id }}")
    println("warehouse delete again: ${warehouses.deleteAsync(DeleteWarehouseRequest(south.id!!, businessId))}")
    val listed = warehouses.listAsync(RetrieveWarehousesRequest(businessId)).getOrThrow().payload.orEmpty()
    WarehouseHandler.shared().getRepository().emitAllWarehouses(listed)
    println("warehouses: ${WarehouseHandler.shared().getRepository().allWarehouses.value}")

    val stock = WarehouseStockNetwork.shared()
    val west = warehouses.createAsync(CreateWarehouseRequest("West", businessId, "store-1")).getOrThrow().payload!!
    val northStock = stock.createAsync(CreateWarehouseStockRequest(north.id!!, "p-1", availableQty = 12, minStockLevel = 10)).getOrThrow().payload!!
    stock.createAsync(CreateWarehouseStockRequest(west.id!!, "p-1", availableQty = 4, minStockLevel = 5)).getOrThrow()
    println("stock update: ${stock.updateAsync(UpdateWarehouseStockRequest(northStock.id!!, availableQty = 7)).map { it.payload }}")
    val stocks = stock.listByProductAsync(RetrieveWarehouseStocksByProductRequest("p-1")).getOrThrow().payload.orEmpty()
    val stockHandler = WarehouseStockHandler.shared()
    stockHandler.repository.emitProductStocks(stocks)
    println("stock of p-1: $stocks")
    println("total available: ${stockHandler.totalAvailableForProduct(stocks)}, low-stock warehouses: ${stockHandler.lowStockWarehouses(stocks).map { it.warehouseId }}")

    val transfers = TransferOrderNetwork.shared()
    val move = transfers.createAsync(CreateTransferOrderRequest(businessId, north.id!!, west.id!!, "p-1", 6)).getOrThrow().payload!!
    val spare = transfers.createAsync(CreateTransferOrderRequest(businessId, west.id!!, north.id!!, "p-2", 2)).getOrThrow().payload!!
    println("transfer update: ${transfers.updateAsync(UpdateTransferOrderRequest(move.id!!, quantity = 5)).map { it.payload }}")
    println("transfer ship: ${transfers.shipAsync(ShipTransferOrderRequest(move.id!!)).map { it.payload?.status }}")
    println("transfer receive: ${transfers.receiveItemsAsync(ReceiveTransferOrderRequest(move.id!!, receivedQty = 5)).map { it.payload }}")
    println("transfer cancel: ${transfers.cancelAsync(CancelTransferOrderRequest(spare.id!!)).map { it.payload?.status }}")
    println("transfer cancel unknown: ${transfers.cancelAsync(CancelTransferOrderRequest("no-such-order"))}")
    val orders = transfers.listAsync(RetrieveTransferOrdersRequest(businessId)).getOrThrow().payload.orEmpty()
    TransferOrderHandler.shared().getRepository().emitAllTransferOrders(orders)
    println("transfer orders: ${TransferOrderHandler.shared().getRepository().allTransferOrders.value.map { "${it.id}:${it.productId} ${it.status}" }}")

    val locations = StorageLocationNetwork.shared()
    val chilled = locations.createAsync(CreateStorageLocationRequest(north.id!!, "A", "CHILLED", capacity = 10, currentOccupancy = 4)).getOrThrow().payload!!
    locations.createAsync(CreateStorageLocationRequest(north.id!!, "A", "AMBIENT", capacity = 5, currentOccupancy = 5)).getOrThrow()
    locations.createAsync(CreateStorageLocationRequest(north.id!!, "B", "CHILLED", capacity = 8, isActive = false)).getOrThrow()
    println("location update: ${locations.updateAsync(UpdateStorageLocationRequest(chilled.id!!, currentOccupancy = 6)).map { it.payload }}")
    val inNorth = locations.listByWarehouseAsync(RetrieveStorageLocationsByWarehouseRequest(north.id!!)).getOrThrow().payload.orEmpty()
    val locationHandler = StorageLocationHandler.shared()
    locationHandler.repository.emitAllLocations(inNorth)
    println("locations in North: ${inNorth.map { "${it.id}:${it.zone}/${it.temperature} ${it.currentOccupancy}/${it.capacity} active=${it.isActive}" }}")
    println("available: ${locationHandler.availableLocations(inNorth).map { it.id }}, chilled: ${locationHandler.locationsByTemperature(inNorth, "CHILLED").map { it.id }}")

    val bins = BinAssignmentNetwork.shared()
    bins.create(CreateBinAssignmentRequest(chilled.id!!, "p-1", quantity = 3)) {}
    bins.create(CreateBinAssignmentRequest(inNorth[1].id!!, "p-1", quantity = 5, isPrimary = 1)) {}
    var forProduct: RetrieveBinAssignmentsResponse? = null
    bins.listByProduct(RetrieveBinAssignmentsByProductRequest("p-1")) { forProduct = it }
    val assignments = forProduct?.payload.orEmpty()
    val binHandler = BinAssignmentHandler.shared()
    binHandler.repository.emitProductAssignments(assignments)
    println("bins of p-1: $assignments")
    println("primary: ${binHandler.primaryAssignmentForProduct(assignments)?.locationId}, total quantity: ${binHandler.totalQuantity(assignments)}")

    val batches = InventoryBatchHandler.shared()
    batches.createBatch(CreateInventoryBatchRequest(businessId, "store-1", "p-1", "LOT-A", 40))
    delay(300)
    val lot = batches.repository.selectedBatch.value!!
    println("batch created: $lot")
    batches.updateBatch(UpdateInventoryBatchRequest(lot.id!!, businessId, quantity = 35))
    delay(300)
    println("batch updated: ${batches.repository.selectedBatch.value}")
    batches.createBatch(CreateInventoryBatchRequest(businessId, "store-1", "p-2", "LOT-B", 10))
    delay(300)
    batches.fetchBatches(businessId, "store-1")
    delay(300)
    println("batches: ${batches.repository.batches.value}, loading: ${batches.repository.isLoading.value}")

    val audits = StockAuditHandler.shared()
    audits.createAudit(CreateStockAuditRequest(businessId, "store-1", "p-1", countedQty = 38, status = "OPEN"))
    delay(300)
    val audit = audits.repository.selectedAudit.value!!
    audits.updateAudit(UpdateStockAuditRequest(audit.id!!, businessId, countedQty = 35, status = "CLOSED"))
    delay(300)
    println("audit after update: ${audits.repository.audits.value}")
    audits.fetchAudits(businessId, "store-1")
    delay(300)
    println("audits fetched: ${audits.repository.audits.value}, loading: ${audits.repository.isLoading.value}")

    seedBackend("/api/inventory/health/", """{"businessId":"$businessId","productId":"p-1","status":"LOW"}""")
    val health = StockHealthNetwork.shared().retrieveAsync(RetrieveStockHealthRequest(businessId))
    StockHealthHandler.shared().repository.setAllData(health.getOrNull()?.payload)
    println("stock health: $health")

    seedBackend("/api/inventory/velocity/", """{"businessId":"$businessId","productId":"p-1","unitsPerDay":2.5}""")
    val velocity = InventoryVelocityNetwork.shared().retrieveAsync(RetrieveInventoryVelocityRequest(businessId))
    InventoryVelocityHandler.shared().getRepository().setAllData(velocity.getOrNull()?.payload)
    println("inventory velocity: $velocity")

    seedBackend("/api/inventory/restock/", """{"businessId":"$businessId","productId":"p-1"}""")
    var restock: RetrieveRestockAlertResponse? = null
    RestockAlertNetwork.shared().retrieve(RetrieveRestockAlertRequest(businessId)) { restock = it }
    RestockAlertHandler.shared().repository.emitAllRestockAlerts(restock?.payload.orEmpty().toMutableList())
    println("restock alerts: ${RestockAlertHandler.shared().repository.allRestockAlerts.value}")

    val notifications = InventoryNotificationHandler.shared()
    notifications.processNotification(InventoryNotification("n-1", "LOW_STOCK", "CRITICAL"))
    delay(100)
    notifications.processNotification(InventoryNotification("n-2", "PRICE_CHANGED", "LOW"))
    delay(100)
    println("categorise LOW_STOCK: ${notifications.categorise("LOW_STOCK")}, PRICE_CHANGED: ${notifications.categorise("PRICE_CHANGED")}")
    println("unread: ${notifications.alerts.value.map { it.id }}, critical: ${notifications.criticalAlerts.value.map { it.id }}")
    notifications.markAsRead("n-1")
    delay(100)
    println("after read n-1: unread ${notifications.alerts.value.map { it.id }}, critical ${notifications.criticalAlerts.value.map { it.id }}")
    notifications.dismissAlert("n-2")
    delay(100)
    println("after dismiss n-2: ${notifications.repository.allNotifications.value}")
}
