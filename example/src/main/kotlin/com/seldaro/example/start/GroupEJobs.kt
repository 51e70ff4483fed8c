package com.seldaro.example.start

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.commerce.feature.order.handler.OrderHandler
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.navigation.NavArgs
import com.seldaro.example.awaitCallback
import kotlinx.coroutines.delay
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
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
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
    val cart = runCartJob(BusinessHandler.shared().business.value)
    runOrderJob(BusinessHandler.shared().business.value, cart)
}

/** Waits (up to two seconds) for what a view model does in its own scope. */
suspend fun eventually(check: () -> Boolean): Boolean {
    repeat(100) { if (check()) return true; delay(50) }
    return check()
}

/** The catalogue the cart works on: two products with their prices, one kept in an inventory. */
suspend fun seedCatalogue(cart: CartViewModel) {
    SeldaroKoin.get<ProductRepository>().emitAllProductsState(
        listOf(
            Product(id = "prod-tea", name = "Tea", quantity = 5, productPriceId = "price-tea"),
            Product(id = "prod-cake", name = "Cake", quantity = 1, productPriceId = "price-cake"),
        )
    )
    SeldaroKoin.get<InventoryRepository>().emitAllInventoriesState(listOf(Inventory(id = "inv-cake", productId = "prod-cake", productPriceId = "price-cake", quantity = 1)))
    cart.registerProductPrice(ProductPrice(id = "price-tea", mrp = Money.fromDouble(12.0), price = Money.fromDouble(10.0),
        salePrice = Money.fromDouble(10.0), finalPrice = Money.fromDouble(10.0), discount = Money.fromDouble(2.0), tax = 0.5))
    cart.registerProductPrice(ProductPrice(id = "price-cake", mrp = Money.fromDouble(30.0), price = Money.fromDouble(25.0),
        salePrice = Money.fromDouble(25.0), finalPrice = Money.fromDouble(25.0), discount = Money.ZERO, tax = 1.0))
}

/** The cart: add and remove, stock checks, an offer applied and reset, the invoice, a reset. */
suspend fun runCartJob(business: Business): CartViewModel {
    val cart = CartViewModel(business)
    seedCatalogue(cart)
    val args = NavArgs(businessId = business.id)
    val (tea, cake) = SeldaroKoin.get<ProductRepository>().allProducts.value
    awaitCallback<List<com.seldaro.core.feature.cart.model.CartItem>?> { cart.addToCart(tea, args, null, it) }
    awaitCallback<List<com.seldaro.core.feature.cart.model.CartItem>?> { cart.addToCart(tea, args, null, it) }
    val cakeInventory = SeldaroKoin.get<InventoryRepository>().allInventories.value.first()
    println("cake out of stock before adding: ${cart.isOutOfStock(cake)}")
    awaitCallback<List<com.seldaro.core.feature.cart.model.CartItem>?> { cart.addToCart(cake, args, cakeInventory, it) }
    eventually { cart.totalAmount.value == 45.0 && cart.getItemForProduct(cake) != null }
    println("cart: ${cart.cartItems.value.map { "${it.productId} x${it.quantity}" }}, total ${cart.totalAmount.value}, " +
        "tax ${cart.tax.value}, mrp ${cart.mrp.value}")
    println("cake out of stock with one in the cart: ${cart.isOutOfStock(cake)}, " +
        "line out of stock: ${cart.isOutOfStock(cart.getItemForProduct(cake)!!)}")
    cart.removeFromCart(tea, args)
    eventually { cart.getProductquantity(tea) == 1 }
    println("after removing one tea: ${cart.cartItems.value.map { "${it.productId} x${it.quantity}" }}")

    AuthHandler.shared().signIn(
        SeldaroUser(id = AuthHandler.shared().getUserId(), permissions = listOf("canApplyDiscount")),
        AuthHandler.shared().getDeviceId(),
    )
    eventually { cart.subtotal.value == 35.0 }
    cart.applyOffer(Offer(id = "offer-5", name = "Five off", offerAmount = "5"))
    eventually { cart.appliedOffer.value.id == "offer-5" }
    println("offer applied: total ${cart.totalAmount.value} (subtotal ${cart.subtotal.value})")
    cart.resetOffer()
    eventually { cart.appliedOffer.value.id.isNullOrEmpty() }
    println("offer reset: total ${cart.totalAmount.value}")

    SeldaroKoin.get<CustomerRepository>().selectBannerCustomer(Customer("cust-1", "Asha"))
    val items = cart.cartItems.value
    println("invoice created: ${awaitCallback<Boolean> { cart.createInvoice(it) }}, cart now ${cart.cartItems.value}")
    cart.loadCart(args)
    eventually { cart.cartItems.value.isNotEmpty() }
    cart.resetCart(AuthHandler.shared().getUserId(), business.id)
    eventually { cart.cartItems.value.isEmpty() }
    println("cart reset: ${cart.cartItems.value}")
    // The order job orders what was in the cart.
    SeldaroKoin.get<com.seldaro.commerce.feature.cart.repository.CartRepository>().emitCartItems(items)
    return cart
}

/** Orders: create, load, page, status, reorder, the handler's sums; an order made offline replayed. */
suspend fun runOrderJob(business: Business, cart: CartViewModel) {
    val orders = OrderViewModel(business)
    val args = NavArgs(businessId = business.id)
    val created = awaitCallback<Pair<Boolean, Order?>> { done ->
        orders.create(args, cart, cart.cartItems.value) { ok, order -> done(ok to order) }
    }
    println("order created: $created")
    orders.loadOrders(args)
    eventually { orders.allOrders.value.isNotEmpty() }
    println("orders loaded: ${orders.allOrders.value.map { "${it.id} ${it.status}" }}")
    orders.loadMore(args)
    eventually { orders.currentPage.value == 1 }
    println("page ${orders.currentPage.value}, more pages ${orders.hasMorePages.value}")
    val order = created.second!!
    val handler = OrderHandler.shared()
    println("PLACED -> CONFIRMED valid: ${handler.isValidTransition(order.status, OrderStatus.CONFIRMED)}")
    println("status update: ${awaitCallback<Boolean> { orders.updateStatus(order, OrderStatus.CONFIRMED, it) }}")
    orders.reorder(order)
    eventually { orders.allOrders.value.any { it.id != order.id } }
    println("after reorder: ${orders.allOrders.value.map { "${it.id} ${it.status}" }}")
    println("effective total 50 - 80: ${handler.calculateEffectiveTotal(50.0, 80.0)}, " +
        "outstanding 100 - 40: ${handler.calculateOutstandingBalance(100.0, 40.0)}, " +
        "delivery type: ${handler.resolveDeliveryType("")}")

    // Offline: the create cannot reach the backend, so the order is queued and answered at once.
    val base = SeldaroConfig.shared().baseUrl
    SeldaroConfig.shared().baseUrl = "http://127.0.0.1:1"
    val offline = awaitCallback<Pair<Boolean, Order?>> { done ->
        orders.create(args, cart, cart.cartItems.value) { ok, order -> done(ok to order) }
    }
    SeldaroConfig.shared().baseUrl = base
    println("offline order: $offline, queued ${Sync.repository.pendingEvents().map { it.eventType }}")
    val replayed = Sync.manager.replayPending()
    println("replayed: ${replayed.map { (event, result) -> "${event.eventType} -> $result" }}")
    println("local orders: ${com.seldaro.storage.table.order.OrderDatabaseTable().retrieveAll(business.id).map { "${it.id} ${it.status}" }}")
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
    // Each step is taken only when the pipeline allows it.
    suspend fun moveTo(from: String, to: String) = if (handler.isValidTransition(from, to))
        network.updateAsync(UpdateFulfillmentRequest(created.id!!, to)).getOrNull()?.payload?.status else null
    println("to picking: ${moveTo(created.status, "PICKING")}")
    val picked = network.pickItemsAsync(
        PickItemsRequest(created.id!!, "PICKED", items.map { it.copy(pickedQuantity = it.quantity) })
    ).getOrNull()?.payload!!
    println("picked: ${picked.status}, fully picked ${handler.isFullyPicked(picked, picked.items)}, " +
        "fully packed ${handler.isFullyPacked(picked, picked.items)}")
    println("to packing: ${moveTo(picked.status, "PACKING")}")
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
    val offline = tea.copy(productName = "Offline scone")
    Sync.repository.insertEvent("sale-offline-1", "SALE_CREATED", AppJson.json.encodeToString(CreateSaleRequest.serializer(), offline), 1L)
    val replayed = Sync.manager.replayPending()
    println("replayed: ${replayed.map { (event, result) -> "${event.eventType} -> $result" }}")
    println("local sales: ${SaleDatabaseTable().retrieveAll(businessId).map { it.productName }}")
}
