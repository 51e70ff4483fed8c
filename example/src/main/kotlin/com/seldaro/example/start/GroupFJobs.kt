package com.seldaro.example.start

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.marketplace.handler.MarketplaceCartHandler
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.UpdateCartItemRequest
import com.seldaro.commerce.feature.preorder.handler.PreOrderHandler
import com.seldaro.commerce.feature.shipping.carrier.handler.ShippingCarrierHandler
import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.subscription.viewModel.SubscriptionViewModel
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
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
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.example.awaitCallback
import kotlinx.coroutines.delay

/** A short run of the order extras (group F) against the backend stand-in. */
suspend fun runGroupFJobs() {
    val businessId = BusinessHandler.shared().business.value.id
    runPreOrderJob(businessId)
    runMarketplaceJob()
    runShippingCarrierJob(businessId)
    runSubscriptionJob(businessId)
}

/** Waits for a view-model step that reports through success and error callbacks. */
private suspend fun <T> outcome(step: ((T) -> Unit, (String) -> Unit) -> Unit): Any? =
    awaitCallback<Any?> { done -> step({ done(it) }, { done("error: $it") }) }

/** Runs a view-model load and waits until its loading flag has dropped again. */
private suspend fun SubscriptionViewModel.load(action: SubscriptionViewModel.() -> Unit) {
    action()
    while (isLoading.value) delay(20)
}

private suspend fun runSubscriptionJob(businessId: String) {
    val subscriptions = SubscriptionViewModel(AuthHandler.shared().userId)
    val basic = outcome<SubscriptionPlan> { ok, err -> subscriptions.createPlan(businessId, "Basic", price = 199.0, features = listOf("support"), onSuccess = ok, onError = err) } as SubscriptionPlan
    val pro = outcome<SubscriptionPlan> { ok, err -> subscriptions.createPlan(businessId, "Pro", price = 499.0, billingInterval = "yearly", trialDays = 14, onSuccess = ok, onError = err) } as SubscriptionPlan
    println("plans created: ${subscriptions.plans.value.map { "${it.name} ${it.price} ${it.billingInterval} trial ${it.trialDays}" }}")
    subscriptions.load { loadPlans(businessId) }
    println("plans loaded: ${subscriptions.plans.value.map { "${it.id}:${it.name}" }}")

    val onBasic = outcome<Subscription> { ok, err -> subscriptions.subscribe(basic.id!!, businessId, "card-1", onSuccess = ok, onError = err) } as Subscription
    val onPro = outcome<Subscription> { ok, err -> subscriptions.subscribe(pro.id!!, businessId, onSuccess = ok, onError = err) } as Subscription
    println("subscribed: ${onBasic.status} to Basic, ${onPro.status} to Pro; subscribe to an unknown plan: ${outcome<Subscription> { ok, err -> subscriptions.subscribe("no-such-plan", businessId, onSuccess = ok, onError = err) }}")
    println("active on Basic: ${subscriptions.hasActiveSubscription(basic.id!!)}, on Pro: ${subscriptions.hasActiveSubscription(pro.id!!)}")
    println("pause: ${outcome<Unit> { ok, err -> subscriptions.pauseSubscription(onBasic.id!!, { ok(Unit) }, err) }}, active on Basic: ${subscriptions.hasActiveSubscription(basic.id!!)}")
    println("resume: ${outcome<Unit> { ok, err -> subscriptions.resumeSubscription(onBasic.id!!, { ok(Unit) }, err) }}, active on Basic: ${subscriptions.hasActiveSubscription(basic.id!!)}")
    println("cancel Pro at period end: ${outcome<Unit> { ok, err -> subscriptions.cancelSubscription(onPro.id!!, onSuccess = { ok(Unit) }, onError = err) }}, active on Pro: ${subscriptions.hasActiveSubscription(pro.id!!)}")
    println("cancel Pro now: ${outcome<Unit> { ok, err -> subscriptions.cancelSubscription(onPro.id!!, cancelAtPeriodEnd = false, onSuccess = { ok(Unit) }, onError = err) }}, active on Pro: ${subscriptions.hasActiveSubscription(pro.id!!)}")
    subscriptions.load { loadSubscriptions(businessId) }
    println("subscriptions: ${subscriptions.subscriptions.value.map { "${it.id}:${it.planId} ${it.status}" }}")
    subscriptions.load { loadInvoices(businessId = businessId) }
    println("invoices: ${subscriptions.invoices.value.map { "${it.subscriptionId} ${it.amount} ${it.status}" }}")
}

/** Runs one handler step and waits until the handler's loading flag has dropped again. */
private suspend fun ShippingCarrierHandler.step(action: ShippingCarrierHandler.() -> Unit) {
    action()
    delay(100)
    while (repository.isLoading.value) delay(20)
}

private suspend fun runShippingCarrierJob(businessId: String) {
    val handler = ShippingCarrierHandler.shared()
    val carriers = handler.repository
    handler.step { createCarrier(CreateCarrierRequest(businessId, "Swift Post", "SWIFT")) }
    handler.step { createCarrier(CreateCarrierRequest(businessId, "Cargo Line", "CARGO")) }
    val swift = carriers.carriers.value.first { it.code == "SWIFT" }
    handler.step { updateCarrier(UpdateCarrierRequest(swift.id!!, businessId, name = "Swift Express")) }
    println("carriers: ${carriers.carriers.value.map { "${it.id}:${it.name}" }}")
    handler.step { deleteCarrier(carriers.carriers.value.first { it.code == "CARGO" }.id!!, businessId) }
    handler.step { fetchCarriers(businessId) }
    println("carriers after delete, fetched: ${carriers.carriers.value.map { "${it.id}:${it.name}" }}")

    handler.step { createLabel(CreateLabelRequest(businessId, "fulfilment-1", swift.id!!, weightKg = 1.5)) }
    handler.step { createLabel(CreateLabelRequest(businessId, "fulfilment-2", swift.id!!, weightKg = 0.4)) }
    val label = carriers.labels.value.first { it.fulfillmentId == "fulfilment-1" }
    println("labels: ${carriers.labels.value}")
    handler.step { voidLabel(carriers.labels.value.last().id!!, businessId) }
    handler.step { fetchLabels(businessId = businessId) }
    println("labels fetched after void: ${carriers.labels.value.map { "${it.id}:${it.trackingNumber} ${it.status}" }}")

    handler.step { createTracking(CreateTrackingRequest(businessId, label.trackingNumber!!, swift.id!!)) }
    handler.step { addTrackingEvent(AddTrackingEventRequest(label.trackingNumber!!, businessId, "IN_TRANSIT", "Hub A", "Left the hub")) }
    handler.step { addTrackingEvent(AddTrackingEventRequest(label.trackingNumber!!, businessId, "DELIVERED", "Door", "Handed over")) }
    handler.step { fetchTracking(label.trackingNumber!!, businessId) }
    println("tracking: ${carriers.tracking.value}")
    println("tracking of an unknown number: ${ShippingCarrierNetwork.shared().retrieveTrackingAsync(RetrieveTrackingRequest("TRK-none", businessId))}")
}

/** Runs one handler step and waits until the handler's loading flag has dropped again. */
private suspend fun MarketplaceCartHandler.step(name: String, action: MarketplaceCartHandler.() -> Unit) {
    action()
    delay(100)
    while (repository.isLoading.value) delay(20)
    println("marketplace $name done, loading: ${repository.isLoading.value}")
}

private suspend fun runMarketplaceJob() {
    val handler = MarketplaceCartHandler.shared()
    val network = MarketplaceNetwork.shared()
    handler.step("add p-1 x2") { addToCart("p-1", "store-1", 2) }
    handler.step("add p-2") { addToCart("p-2", "store-1") }
    handler.step("add p-1 x1") { addToCart("p-1", "store-1", 1) }
    handler.step("fetch") { fetchCart() }
    println("cart: ${network.getCartAsync().getOrNull()}")
    handler.step("update p-2 to 5") { updateCartItem("p-2", 5) }
    handler.step("remove p-1") { removeFromCart("p-1") }
    println("cart: ${awaitCallback { done -> network.getCart(done) }}")
    println("update of a product not in the cart: ${network.updateCartItemAsync(UpdateCartItemRequest("p-7", 1))}")
    handler.step("checkout") { checkout(CheckoutRequest("address-1", "CARD")) }
    handler.step("orders") { fetchOrders() }
    val orders = network.getOrdersAsync().getOrThrow()
    println("orders: $orders")
    handler.step("order detail") { fetchOrderDetail(orders.first().id!!) }
    println("order detail: ${awaitCallback<MarketplaceOrder?> { done -> network.getOrderDetail(orders.first().id!!, done) }}")
    println("checkout of the empty cart: ${network.checkoutAsync(CheckoutRequest("address-1", "CARD"))}")
    handler.step("add p-3") { addToCart("p-3", "store-2") }
    handler.step("clear") { clearCart() }
    println("cart after clear: ${network.getCartAsync().getOrNull()}, clear again: ${network.clearCartAsync()}")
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
