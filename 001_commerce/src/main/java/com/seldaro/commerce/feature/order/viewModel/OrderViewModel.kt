/*
 * Manages one business's orders for the UI. It first loads cached orders from the local order
 * table, then fetches from the network, and publishes each result into the shared IOrderRepository
 * flow that allOrders exposes. Infinite-scroll pages are appended and persisted, with page
 * counters kept in saved state. Creating an order falls back to a sync-queue row and an optimistic
 * response when the network or a timeout fails. Status updates patch the matching order in that
 * shared list.
 */
package com.seldaro.commerce.feature.order.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.network.CreateOrderResponse
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.RetrieveOrderResponse
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse
import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.table.order.OrderDatabaseTable
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import org.koin.mp.KoinPlatform

/**
 * business.id is the default business for loadMore and the filter for the cached orders in
 * loadFromStorage; savedState backs the pagination counters.
 */
class OrderViewModel(
    val business: Business,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    /**
     * Resolved from the global Koin container at construction. allOrders is the repository's own
     * flow, so every list change here goes through emitAllOrder and reaches anyone else observing
     * that repository.
     */
    val repository: IOrderRepository = KoinPlatform.getKoin().get<IOrderRepository>()
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get<BusinessStoreRepository>()

    val allOrders: StateFlow<List<Order>> = repository.allOrder

    /**
     * Serializes the read-copy-emit sequences on allOrder: the append in loadMore, the prepend in
     * reorder and the patch in update. Without it, two callbacks could each copy the same list and
     * one change would be lost.
     */
    private val orderListMutex = Mutex()

    /** Encodes a queued offline order for the sync queue. */
    private val offlineOrderJson = com.seldaro.core.network.AppJson.json

    // ── Pagination Persistence ──
    private val _currentPage = savedState.asMutableStateFlow("currentPage", Int.serializer(), 0)
    /**
     * Starts at 0 under key "currentPage". loadMore asks for currentPage + 1 and stores the new
     * number only when that page has items. The first call therefore requests page 1, and
     * currentPage becomes 1 only on a non-empty reply.
     */
    val currentPage = _currentPage.asStateFlow()
    private val _hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), true)
    /**
     * Starts true and is saved under "hasMorePages". Once an empty page sets it false, loadMore
     * returns at once.
     */
    val hasMorePages = _hasMorePages.asStateFlow()
    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Not saved. It is set before a page request and cleared first in its callback, success or
     * failure, so only one loadMore request is in flight at a time.
     */
    val isLoadingMore = _isLoadingMore.asStateFlow()

    // ── Error ────────────────────────────────────────────────────────────────
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Holds a user-facing message. retrieve sets it on a null response and clears it on any
     * non-null one; loadMore only sets it; clearError resets it.
     */
    val error = _error.asStateFlow()
    fun clearError() { _error.value = null }

    /**
     * Builds the request from the selected store, the signed-in user and the nav args, with empty
     * strings for a missing business or banner id. The public retrieve then emits the business
     * cache before calling the network.
     */
    fun loadOrders(param: NavArgs?) {

        val storeId = storeRepository.selectedStore.value.id
        val userId = AuthHandler.shared().getUserId()
        val businessId = param?.businessId ?: ""
        val bannerId = param?.selectedBannerBusinessId ?: ""

        val request = RetrieveOrderRequest(
            userId,
            businessId,
            storeId,
            bannerId
        )

        retrieve(request)
    }

    /**
     * Emits the user's cached orders, then fetches by user id alone. The business-filtered cache
     * is skipped so it is not emitted over this user's list.
     */
    fun loadOrdersByUserId() {

        loadFromStorageForUser()

        val request = RetrieveOrderRequest(
            userId = AuthHandler.shared().getUserId()
        )

        retrieve(request, loadBusinessCache = false)
    }

    fun retrieve(request: RetrieveOrderRequest) {
        retrieve(request, loadBusinessCache = true)
    }

    private fun retrieve(request: RetrieveOrderRequest, loadBusinessCache: Boolean) {

        // Cached orders for this business are emitted first, so the UI has data while the network
        // call runs. A non-empty network payload later replaces the whole list.
        if (loadBusinessCache) loadFromStorage()

        startLoading()

        OrderNetwork.shared().retrieve(request) { response ->
            stopLoading()
            // A non-null response clears the error even when its payload is empty. In that case
            // the list keeps whatever the cache emitted.
            _error.value = if (response == null) "Failed to load orders" else null
            val data = response?.payload?.takeIf { it.isNotEmpty() }
            if (data == null) {
                SeldaroLogger.e("OrderViewModel", "retrieve: null response or empty payload")
                return@retrieve
            }

            // The payload replaces the in-memory list first and is then written to the order
            // table, so the next cache load includes it.
            scope.launch {
                repository.emitAllOrder(data)
                OrderDatabaseTable().insert(data)
            }
        }
    }

    // ── Load More (Infinite Scroll) ──
    fun loadMore(param: NavArgs? = null) {
        if (!_hasMorePages.value || _isLoadingMore.value) return
        _isLoadingMore.value = true
        val nextPage = _currentPage.value + 1
        val storeId = storeRepository.selectedStore.value.id
        // Fixed page size of 50. Unlike loadOrders, a missing business id falls back to this view
        // model's business rather than an empty string.
        val request = RetrieveOrderRequest(
            userId = AuthHandler.shared().getUserId(),
            businessId = param?.businessId ?: business.id,
            storeId = storeId,
            bannerBusinessId = param?.selectedBannerBusinessId ?: "",
            pageNumber = nextPage,
            pageSize = 50,
        )
        OrderNetwork.shared().fetchPaginated(request) { response ->
            _isLoadingMore.value = false
            // A failure leaves currentPage and hasMorePages as they were, so the next call asks
            // for the same page. With currentPage at 2, a failed request for 3 is followed by
            // another request for 3.
            if (response == null) {
                _error.value = "Failed to load more orders"
                return@fetchPaginated
            }
            val newItems = response.payload?.takeIf { it.isNotEmpty() }
            // An empty page ends paging. currentPage is not advanced, and
            // hasMorePages is never set back to true in this class.
            if (newItems == null) {
                _hasMorePages.value = false
                SeldaroLogger.d("OrderViewModel", "loadMore page=$nextPage: no more data")
                return@fetchPaginated
            }
            // Example: currentPage 0, page 1 returns 50 orders, currentPage becomes 1, and those
            // orders are appended after the existing list and inserted into the table.
            _currentPage.value = nextPage
            scope.launch {
                orderListMutex.withLock {
                    val current = repository.allOrder.value.toMutableList()
                    current.addAll(newItems)
                    repository.emitAllOrder(current)
                }
                OrderDatabaseTable().insert(newItems)
            }
        }
    }

    /**
     * Replaces the whole list with the stored orders for business.id. The emission happens in the
     * table's callback, inside a coroutine on scope.
     */
    private fun loadFromStorage() {

        OrderDatabaseTable().retrieve(businessId = business.id) { orders ->
            scope.launch {
                repository.emitAllOrder(orders)
            }
        }
    }
    /**
     * Same as loadFromStorage, but filtered by the signed-in user's id instead of the business.
     */
    private fun loadFromStorageForUser() {
        val userId = AuthHandler.shared().getUserId()
        OrderDatabaseTable().retrieveForUser(userId) { orders ->
            scope.launch {
                repository.emitAllOrder(orders)
            }
        }
    }

    fun reorder(order: Order) {
        scope.launch {
            startLoading()
            val storeId = storeRepository.selectedStore.value.id
            // Copies the business, banner, address and item ids from the old order, with a fresh
            // id taken from the current epoch milliseconds. An empty addressId makes it TAKE_AWAY,
            // otherwise DELIVERY; offer and pricing are left blank. It goes through
            // create(request), so a network failure can still yield a queued, optimistic order
            // here.
            val request = CreateOrderRequest(
                orderId = Clock.System.now().toEpochMilliseconds(),
                userId = AuthHandler.shared().getUserId(),
                businessId = order.businessId,
                storeId = storeId,
                bannerBusinessId = order.selectedBannerBusinessId,
                addressId = order.addressId,
                deviceId = AuthHandler.shared().getDeviceId(),
                orderItemIds = order.orderItemIds,
                offerId = "",
                pricingId = "",
                type = if (order.addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY"
            )

            create(request) { response ->
                stopLoading()
                val newOrder = response?.payload
                if (newOrder != null) {
                    scope.launch {
                        orderListMutex.withLock {
                            val current = repository.allOrder.value.toMutableList()
                            // Inserted at index 0 so the new order is first in the list.
                            current.add(0, newOrder)
                            repository.emitAllOrder(current)
                        }
                    }
                    SeldaroLogger.d("OrderViewModel", "Reorder placed successfully: ${newOrder.id}")
                } else {
                    SeldaroLogger.e("OrderViewModel", "Reorder failed")
                }
            }
        }
    }

    /**
     * Places an order from cart items. Their ids are joined with commas, so items "a" and "b" give
     * "a,b"; the offer comes from the cart's applied offer, and the schedule fields pass straight
     * through. The callback receives true and the order only when the payload has a non-empty id,
     * which includes an optimistic offline response.
     */
    fun create(
        param: NavArgs?,
        cartViewModel: CartViewModel,
        items: List<CartItem>,
        scheduledDate: String  = "",
        scheduledTime: String  = "",
        scheduledEndTime: String = "",
        bookingType: String    = "",
        callBack: (Boolean, Order?) -> Unit
    ) {
        val addressId  = param?.addressId ?: ""
        val storeId    = storeRepository.selectedStore.value.id

        val request = CreateOrderRequest(
            orderId            = Clock.System.now().toEpochMilliseconds(),
            userId             = AuthHandler.shared().getUserId(),
            businessId         = param?.businessId   ?: "",
            storeId            = storeId,
            bannerBusinessId   = param?.selectedBannerBusinessId ?: "",
            addressId          = addressId,
            deviceId           = AuthHandler.shared().getDeviceId(),
            orderItemIds       = items.joinToString(",") { it.id },
            pricingId          = "",
            type               = if (addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY",
            offerId            = cartViewModel.appliedOffer.value.id,
            scheduledDate      = scheduledDate,
            scheduledTime      = scheduledTime,
            scheduledEndTime   = scheduledEndTime,
            bookingType        = bookingType
        )

        create(request) { response ->
            val r = if (response?.payload?.id.isNullOrEmpty()) {
                false to null
            } else {
                true to response?.payload
            }

            callBack(r.first, r.second)
        }

    }

    /**
     * Sends the order and answers through callBack once. A success passes the server response on.
     * A Network or Timeout error queues the request and answers with an optimistic response, or
     * null if queueing failed. Any other error is treated as a server rejection and answers null.
     */
    fun create(request: CreateOrderRequest, callBack: (CreateOrderResponse?) -> Unit) {
        startLoading()
        scope.launch {
            val result = OrderNetwork.shared().createAsync(request)
            stopLoading()
            result.onSuccess { response ->
                callBack(response)
            }
            result.onFailure { e ->
                // Only persist if this is truly a network/timeout error;
                // API error codes mean the server rejected the request — never queue those.
                val isNetworkError = e is ApiError.Network || e is ApiError.Timeout
                if (!isNetworkError) {
                    // Logs the status code when the error is ApiError.Server, otherwise the text
                    // "error".
                    SeldaroLogger.e("OrderViewModel", "create: server rejected order (${(e as? ApiError.Server)?.code ?: "error"})")
                    callBack(null)
                    return@onFailure
                }

                // Queue the order for later sync and answer with an optimistic response.
                val queued = queueOfflineOrder(request)

                callBack(if (queued) buildOptimisticResponse(request) else null)
            }
        }
    }

    /**
     * Snapshots [request] into the sync queue.
     *
     * Returns `true` if the outbox row was persisted, `false` if inserting it failed.
     */
    private suspend fun queueOfflineOrder(request: CreateOrderRequest): Boolean {
        return try {
            // The request is stored as JSON under event type ORDER_CREATED. Its entityId is the
            // orderId as a string, the same value buildOptimisticResponse uses as the order id.
            val payload = offlineOrderJson.encodeToString(CreateOrderRequest.serializer(), request)
            Sync.repository.insertEvent(
                entityId = request.orderId.toString(),
                eventType = "ORDER_CREATED",
                payload = payload,
                timestampMs = Clock.System.now().toEpochMilliseconds(),
            )
            true

        } catch (e: Exception) {

            // Cancellation is rethrown so a cancelled scope stops the coroutine instead of being
            // reported as a failed insert.
            if (e is kotlinx.coroutines.CancellationException) throw e

            // The order could not be saved locally.
            SeldaroLogger.e("OrderViewModel", "Order sync queue failed — offline order NOT persisted", e)
            false
        }
    }

    /**
     * Only the listed request fields are copied; every other Order field keeps its default.
     * Subtotal is zero and status PLACED, and the id is the request's epoch-millis orderId as a
     * string, matching the queued event.
     */
    private fun buildOptimisticResponse(request: CreateOrderRequest): CreateOrderResponse {
        val optimisticOrder = Order(
            userId               = request.userId,
            businessId           = request.businessId,
            storeId              = request.storeId,
            addressId            = request.addressId,
            deviceId             = request.deviceId,
            orderItemIds         = request.orderItemIds,
            pricingId            = request.pricingId,
            subtotal             = Money.ZERO,
            status               = OrderStatus.PLACED,
        ).also { it.id = request.orderId.toString() }

        return CreateOrderResponse(
            status      = "SUCCESS",
            description = "Offline Order Created",
            payload     = optimisticOrder
        )
    }

    /**
     * Requests orders for the id of a newly constructed SeldaroUser. A null response or payload
     * emits an empty list, which clears allOrders. This path touches neither the loading state nor
     * the error flow.
     */
    fun retrieve() {
        val user = SeldaroUser()
        val request = RetrieveOrderRequest(user.id)

        OrderNetwork.shared().retrieve(request) { responseJson: RetrieveOrderResponse? ->
            try {
                val orderList = responseJson?.payload ?: emptyList()

                scope.launch {
                    repository.emitAllOrder(orderList)
                }

            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("OrderViewModel", "Error retrieving orders: ${e.message}", e)
            }
        }
    }

    // ── Update ───────────────────────────────────────────────────────────────

    /**
     * Quick status-only update. The store id is read from the selected store
     * in [BusinessStoreRepository].
     */
    fun updateStatus(order: Order, status: OrderStatus, callBack: (Boolean) -> Unit) {
        // The order's existing reason and reasonDescription are sent unchanged. Success means the
        // response payload has a non-empty id.
        val storeId = storeRepository.selectedStore.value.id
        val request = UpdateOrderRequest(
            id               = order.id,
            userId           = AuthHandler.shared().getUserId(),
            businessId       = order.businessId,
            storeId          = storeId,
            bannerBusinessId = order.selectedBannerBusinessId,
            status           = status,
            reason           = order.reason,
            reasonDescription = order.reasonDescription,
        )
        update(request) { response ->
            if (response?.payload?.id.isNullOrEmpty()) {
                SeldaroLogger.e("OrderViewModel", "updateStatus: null response or empty payload id")
                callBack(false)
            } else {
                callBack(true)
            }
        }
    }

    /** Extended status update that includes a [reason] and a [description]. */
    fun updateStatus(
        order: Order,
        status: OrderStatus,
        reason: OrderReason,
        description: String,
        callBack: (Boolean) -> Unit,
    ) {
        // The store id comes from the selected store rather than from the order. The given reason
        // and description replace the order's own.
        val storeId = storeRepository.selectedStore.value.id
        val request = UpdateOrderRequest(
            id               = order.id,
            userId           = AuthHandler.shared().getUserId(),
            businessId       = order.businessId,
            storeId          = storeId,
            bannerBusinessId = order.selectedBannerBusinessId,
            status           = status,
            reason           = reason,
            reasonDescription = description,
        )
        update(request) { response ->
            if (response?.payload?.id.isNullOrEmpty()) {
                SeldaroLogger.e("OrderViewModel", "updateStatus (with reason): null response or empty payload id")
                callBack(false)
            } else {
                callBack(true)
            }
        }
    }

    /**
     * Sends [request] to the server.
     * On success the local order list is patched in-place so the UI reflects the change immediately.
     */
    fun update(request: UpdateOrderRequest, callBack: (UpdateOrderResponse?) -> Unit) {
        startLoading()
        // A non-null payload replaces the order with the same id and keeps the list order. If no
        // id matches, the list comes out with the same contents.
        OrderNetwork.shared().update(request) { response ->
            stopLoading()
            val updatedOrder = response?.payload
            if (updatedOrder != null) {
                scope.launch {
                    orderListMutex.withLock {
                        val current = repository.allOrder.value.map { existing ->
                            if (existing.id == updatedOrder.id) updatedOrder else existing
                        }
                        repository.emitAllOrder(current)
                    }
                }
            }
            // callBack runs right after the patch coroutine is launched, so the list may not show
            // the update yet when the callback runs. It receives the raw response, null included.
            callBack(response)
        }
    }
}
