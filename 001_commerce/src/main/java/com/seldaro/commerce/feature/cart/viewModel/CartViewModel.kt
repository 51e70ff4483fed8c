/*
 * Keeps one business's cart: cart rows are read from the local cart table, pushed into the cart
 * repository's flows, and priced from ProductPrice entries registered beforehand through
 * registerProductPrice. Adding or removing an item runs under a mutex, builds the full new list
 * from the current cartItems snapshot, rewrites it with storeCart (delete, then insert) and then
 * calls loadCart, which re-reads the table and recomputes every total. Stock checks read the
 * product and inventory flows and always report in stock when the business supports negative
 * inventory. Invoice creation collects the cart line ids into a request handed to
 * createInvoiceAction.
 */
package com.seldaro.commerce.feature.cart.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.commerce.feature.cart.repository.CartRepository
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.capability.getCapabilities
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.storage.table.cart.CartDatabaseTable
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

class CartViewModel(val business: Business) : AppViewModel() {

    /**
     * Serializes addToCart and removeFromCart, since each reads cartItems.value, derives a whole
     * new list and rewrites storage; two overlapping calls could otherwise start from the same
     * snapshot, and the later write would drop the earlier change.
     */
    private val cartMutex = Mutex()
    /**
     * Resolved from Koin once, at construction; this repository owns the cart item flow, the
     * search query and every total and offer flow exposed below.
     */
    internal val repository: CartRepository = KoinPlatform.getKoin().get()
    private val customerRepository: CustomerRepository = KoinPlatform.getKoin().get()
    internal val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()
    private val productRepository: ProductRepository = KoinPlatform.getKoin().get()
    private val inventoryRepository: InventoryRepository = KoinPlatform.getKoin().get()

    /**
     * Holds the last user-facing failure message, set only when addToCart or removeFromCart fails,
     * and stays set until clearError.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    fun clearError() { _error.value = null }

    // Maps for O(1) element lookups
    private val _productPrices = MutableStateFlow<Map<String, ProductPrice>>(emptyMap())

    // Proxy properties from repository
    val searchQuery: StateFlow<String> get() = repository.searchQuery
    val cartItems: StateFlow<List<CartItem>> get() = repository.cartItems
    val products: StateFlow<List<Product>> get() = productRepository.allProducts
    val inventories: StateFlow<List<Inventory>> get() = inventoryRepository.allInventories
    val productPrices: StateFlow<Map<String, ProductPrice>> get() = _productPrices

    /**
     * The totals change only through the emit calls in updatePricesInCart and in loadCart's
     * empty-cart branch; instantDiscount is only read here, and appliedOffer is set by applyOffer
     * and resetOffer.
     */
    val mrp: StateFlow<Double> get() = repository.mrp
    val discount: StateFlow<Double> get() = repository.discount
    val price: StateFlow<Double> get() = repository.price
    val subtotal: StateFlow<Double> get() = repository.subtotal
    val tax: StateFlow<Double> get() = repository.tax
    val instantDiscount: StateFlow<Double> get() = repository.instantDiscount
    val totalAmount: StateFlow<Double> get() = repository.totalAmount
    val appliedOffer: StateFlow<Offer> get() = repository.appliedOffer

    /**
     * These maps are rebuilt from the current flow values on every access. associateBy keeps the
     * last element for a repeated key, so when two cart lines share a product, cartItemByProductId
     * returns the later one.
     */
    private val productById: Map<String, Product> get() = products.value.associateBy { it.id }
    private val cartItemByProductId: Map<String, CartItem> get() = cartItems.value.associateBy { it.productId }
    private val cartItemById: Map<String, CartItem> get() = cartItems.value.associateBy { it.id }
    private val cartItemByInventoryId: Map<String, CartItem> get() = cartItems.value.associateBy { it.inventoryId }

    /**
     * Registers a product price in the in-memory lookup map so that
     * [findProductPrice] can resolve it during price summary calculations.
     */
    fun registerProductPrice(productPrice: ProductPrice) {
        // Entries with an empty id are ignored; registering the same id again replaces the earlier
        // price.
        if (productPrice.id.isNotEmpty()) {
            _productPrices.value = _productPrices.value + (productPrice.id to productPrice)
        }
    }

    /**
     * An id that was never registered resolves to a default ProductPrice, so its default field
     * values enter the totals instead of failing.
     */
    private fun findProductPrice(priceId: String): ProductPrice {
        return _productPrices.value[priceId] ?: ProductPrice()
    }

    fun getAvailablequantity(cartItem: CartItem): Long {
        // Returns 0 when the product is not in the products flow.
        return productById[cartItem.productId]?.quantity ?: 0
    }

    fun getCartProduct(cartItem: CartItem): Product {
        return productById[cartItem.productId] ?: Product()
    }

    /**
     * Sums six running totals over the given items, each per-unit field multiplied by the line
     * quantity; for example, a line of quantity 3 whose price has salePrice 10 and discount 2 adds
     * 30 to the subtotal and 6 to the discount.
     */
    private fun updatePricesInCart(items: List<CartItem>) {
        var totalTax = 0.0
        var price = 0.0
        var subTotal = 0.0
        var discount = 0.0
        var finalPrice = 0.0
        var totalMrp = 0.0

        items.forEach { cartItem ->
            val product = getCartProduct(cartItem)
            // The price comes from cartItem.priceId, falling back to the product's productPriceId
            // when that id is not registered.
            val productPrice = _productPrices.value[cartItem.priceId] ?: findProductPrice(product.productPriceId)

            totalTax += productPrice.tax * cartItem.quantity
            price += (productPrice.price.times(cartItem.quantity).toDouble())
            subTotal += (productPrice.salePrice.times(cartItem.quantity).toDouble())
            discount += (productPrice.discount.times(cartItem.quantity).toDouble())
            finalPrice += (productPrice.finalPrice.times(cartItem.quantity).toDouble())
            totalMrp += (productPrice.mrp.times(cartItem.quantity).toDouble())
        }

        // Only the final total is reduced by the instant discount and the offer. For example,
        // finalPrice 100 with instant discount 5 and offer amount "10" gives 85, while an offer
        // amount that doesn't parse subtracts nothing.
        val instantDiscountPrice = instantDiscount.value
        finalPrice -= instantDiscountPrice

        if (appliedOffer.value.offerAmount.isNotEmpty()) {
            finalPrice -= appliedOffer.value.offerAmount.toDoubleOrNull() ?: 0.0
        }

        // The totals are emitted from a launched coroutine, so collectors see them after this
        // function has returned; the instant discount itself is not re-emitted.
        scope.launch {
            repository.emitSubtotal(subTotal)
            repository.emitDiscount(discount)
            repository.emitTax(totalTax)
            repository.emitTotalAmount(finalPrice)
            repository.emitMrp(totalMrp)
            repository.emitPrice(price)
        }
    }

    /**
     * The repository's query is updated asynchronously, while performSearch runs at once with the
     * same value.
     */
    override fun changeSearchQuery(value: String) {

        scope.launch {
            repository.emitSearchQuery(value)
        }

        performSearch(value)
    }

    /**
     * When the product has no inventory rows, stock is judged from product.quantity. With a
     * selected cart item, the product is out once the cart already holds at least that quantity
     * (stock 5 with 5 in the cart gives true); without one, it is out only when the quantity is
     * exactly 0.
     */
    fun isOutOfStock(product: Product, selectedBannerCartItem: CartItem? = null): Boolean {
        if (business.getCapabilities().supportsNegativeInventory) return false
        val productInventory =
            inventoryRepository.allInventories.value.filter { it.productId == product.id }
        if (productInventory.isEmpty()) { //To add one more quantity in cart
            return if (selectedBannerCartItem != null) {
                product.quantity <= selectedBannerCartItem.quantity
            } else {
                product.quantity.toInt() == 0
            }
        }
        // With inventory rows, the product is out only when every one of its rows counts as out.
        return countOutOfStock(productInventory, product) == productInventory.size

    }


    /**
     * Counts the inventories of the product that are out of stock, each checked against the cart
     * item drawing from it, if any.
     */
    private fun countOutOfStock(productInventory: List<Inventory>, product: Product): Int =
        productInventory.count { item ->
            cartItems.value.find { it.inventoryId == item.id }
                ?.let { cartItem -> isCartItemOutOfStock(item, cartItem, product) }
                ?: (item.quantity <= 0)
        }

    /**
     * An inventory row that this cart item draws from is out once the cart quantity reaches its
     * stock, e.g. stock 2 with 2 in the cart.
     */
    private fun isCartItemOutOfStock(
        item: Inventory,
        cartItem: CartItem,
        product: Product
    ): Boolean {
        return if (item.id == cartItem.inventoryId) {
            cartItem.quantity >= item.quantity
        } else {
            item.productId == product.id && item.quantity <= 0
        }
    }

    /**
     * True when no row has a positive quantity, which includes an empty list.
     */
    fun isOutOfStock(allInv: List<Inventory>): Boolean {
        if (business.getCapabilities().supportsNegativeInventory) return false
        var isOut = true
        for (i in allInv) {
            if (i.quantity > 0) {
                isOut = false
                return isOut
            }
        }
        return isOut
    }

    /**
     * The row the cart item draws from is judged against the cart quantity, and every other row by
     * its own stock. For example, rows of stock 3 (in cart 3) and 0 are both out, so the result is
     * true, and an empty list also gives true because 0 equals 0.
     */
    fun isOutOfStock(allInv: List<Inventory>, cartItem: CartItem): Boolean {
        if (business.getCapabilities().supportsNegativeInventory) return false

        // Count out-of-stock inventories in single pass
        var outOfStockCount = 0
        for (item in allInv) {
            val isOutOfStock = if (item.id == cartItem.inventoryId) {
                cartItem.quantity >= item.quantity
            } else {
                item.quantity <= 0
            }
            if (isOutOfStock) outOfStockCount++
        }

        return outOfStockCount == allInv.size
    }

    fun isOutOfStock(item: CartItem): Boolean {
        if (business.getCapabilities().supportsNegativeInventory) return false
        // With an inventory id, the check depends on how many inventory rows the product has: more
        // than one row must all be out, exactly one row is out when its stock is at most the cart
        // quantity, and no rows means not out.
        if (item.inventoryId.isNotEmpty()) {
            val productInventory =
                inventoryRepository.allInventories.value.filter { it.productId == item.productId }
            // If product variations are more than one and one variation(if written bike - 90cc i.e. 150$, if written bike - 120cc i.e. 170$. out of stock then selected out of stock variation)
            return if (productInventory.size > 1) {
                isOutOfStock(productInventory, item)
            } else if (productInventory.size == 1) { //If found product inventory then compare stock
                if (productInventory.first().quantity <= item.quantity) {
                    return true
                }
                return false
            } else { //If found no product inventory then it is not out of stock
                false
            }
        } else {
            // With no inventory id, the item is out once the cart quantity reaches the product's
            // quantity, e.g. product quantity 3 with 3 in the cart.
            val product = getCartProduct(item)
            if (item.quantity >= product.quantity) {
                return true
            }
            return false
        }
    }

    fun getProductquantity(product: Product): Int {
        // Reads a single line only, so for a product with several variation lines this is the
        // quantity of the last one in the list.
        return cartItemByProductId[product.id]?.quantity ?: 0
    }

    fun getProductPrice(product: Product): Double {
        val item = cartItemByProductId[product.id] ?: return 0.0
        // This is the per-unit final price of the line's registered price, not multiplied by
        // quantity; a product not in the cart gives 0.0.
        return findProductPrice(item.priceId).finalPrice.toDouble()
    }

    fun getItemForProduct(product: Product, inventory: Inventory? = null, callback: (CartItem) -> Unit) {
        // The lookup is by cart item id, keyed with the inventory id when an inventory is given
        // and the product id otherwise; the callback is not called when nothing matches.
        val cartId = inventory?.id ?: product.id
        cartItemById[cartId]?.let { callback(it) }
    }

    fun getItemForProduct(product: Product): CartItem? {
        return cartItemByProductId[product.id]
    }

    fun getItemForInventory(inventory: Inventory): CartItem? {
        return cartItemByInventoryId[inventory.id]
    }

    /**
     * Returns the non-empty cart line ids, and an empty string as the second element, which
     * createInvoice sends as totalAmount.
     */
    private fun prepareTransaction(): Pair<List<String>, String> {
        return Pair(
            cartItems.value
                .map { it.id }
                .filter { it.isNotEmpty() },
            ""
        )

    }

    fun createInvoice(callback: (Boolean) -> Unit) {
        val user = AuthHandler.shared().repository.authUser.value
        val customer = customerRepository.selectedBannerCustomer.value

        // The invoice id is the current time in whole epoch seconds.
        val invoiceId = Clock.System.now().epochSeconds
        val transactions = prepareTransaction()
        // With no usable line ids, this returns without calling the callback.
        if (transactions.first.isEmpty()) {
            return
        }

        val invoiceRequest = CreateCustomerInvoiceRequest(
            id = invoiceId,
            currentUserId = user.id,
            business = business.id,
            store = storeRepository.selectedStore.value.id,
            customerId = customer?.id ?: "",
            customerName = customer?.name ?: "",
            deviceId = AuthHandler.shared().deviceId,
            transactionsStrings = transactions.first.joinToString(","),
            totalAmount = transactions.second,
            instantDiscount = Money.fromDouble(instantDiscount.value),
            appliedOfferId = appliedOffer.value.id
        )

        scope.launch {
            createInvoiceAction(invoiceRequest, callback)
        }
    }

    fun addToCart(product: Product, params: NavArgs, inventory: Inventory? = null, callback: (List<CartItem>?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                cartMutex.withLock {
                    // Each empty NavArgs field falls back to this business, the signed-in user or
                    // the selected store.
                    val businessId = params.businessId.ifEmpty { business.id }
                    val userId = params.userId.ifEmpty { AuthHandler.shared().userId }
                    val storeId = params.storeId.ifEmpty { storeRepository.selectedStore.value.id }

                    // An existing line is matched by product id and, when an inventory is given,
                    // by its inventory id, so each variation keeps its own line.
                    val existingItem = cartItems.value.find {
                        it.productId == product.id && (inventory == null || it.inventoryId == inventory.id)
                    }
                    // An existing line gains one unit and keeps its base fields through
                    // preserveBase; otherwise a new line is built from the product with quantity 1
                    // and the resolved ids.
                    val currentItem = if (existingItem != null) {
                        existingItem.copy(quantity = existingItem.quantity + 1)
                            .preserveBase(existingItem)
                    } else {
                        product.toCartItem(inventory?.id ?: "").copy(
                            userId = userId,
                            businessId = businessId,
                            storeId = storeId,
                            selectedBannerBusinessId = params.selectedBannerBusinessId.ifEmpty { businessId },
                            customerId = params.customerId,
                            quantity = 1
                        )
                    }.let {
                         // When a non-empty inventory is given, the line is tied to that
                         // inventory's price, so updatePricesInCart resolves the variation's price
                         // instead of the product's default.
                         if (inventory != null && inventory.id.isNotEmpty()) {
                             // Ensure priceId and inventoryId are set from inventory
                             // Crucially ensure priceId aligns with the inventory so price matching works
                             it.copy(
                                 inventoryId = inventory.id,
                                 priceId = inventory.productPriceId
                             ).preserveBase(it)
                         } else {
                             it
                         }
                    }

                    // An existing line is replaced in place by id; a new line is appended at the
                    // end.
                    val updatedItems = if (existingItem != null) {
                        cartItems.value.map { if (it.id == existingItem.id) currentItem else it }
                    } else {
                        cartItems.value + currentItem
                    }

                    // Storage is rewritten before loadCart re-reads it; the callback receives the
                    // list computed here, not the re-read rows.
                    storeCart(userId, businessId, storeId, updatedItems)
                    loadCart(params)
                    // Once the callback has been given the list, a later exception is rethrown
                    // instead of reporting a failure and calling the callback a second time with
                    // null.
                    delivered = true
                    callback(updatedItems)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cancelled scope is not logged or shown as a
                // cart error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                if (delivered) throw e
                SeldaroLogger.e("CartViewModel", "Failed to add to cart", e)
                _error.value = "Failed to add item to cart"
                callback(null)
            }
        }
    }

    fun removeFromCart(product: Product, params: NavArgs, inventory: Inventory? = null) {
        scope.launch {
            try {
                cartMutex.withLock {
                    // A product not in the cart leaves the list unchanged, and it is still
                    // rewritten to storage. The line is matched as addToCart matches it.
                    val currentItem = cartItems.value.find {
                        it.productId == product.id && (inventory == null || it.inventoryId == inventory.id)
                    }
                        ?.let {
                            // Decreasing a line of quantity 1 gives 0, and the mapping below then
                            // drops that line from the list.
                            it.copy(quantity = it.quantity.minus(1))
                                .preserveBase(it)
                        }

                    val allItems = cartItems.value.mapNotNull { item ->
                        when {
                            currentItem != null && item.id == currentItem.id -> {
                                if (currentItem.quantity > 0) currentItem else null
                            }
                            else -> item
                        }
                    }

                    val businessId = params.businessId.ifEmpty { business.id }
                    val userId = params.userId.ifEmpty { AuthHandler.shared().userId }
                    val storeId = params.storeId.ifEmpty { storeRepository.selectedStore.value.id }

                    storeCart(userId, businessId, storeId, allItems)
                    loadCart(params)
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("CartViewModel", "Failed to remove from cart", e)
                _error.value = "Failed to remove item from cart"
            }
        }
    }

    fun loadCart(params: NavArgs?, callBack: (List<CartItem>) -> Unit = {}) {
        // With null params or an empty field, each id falls back to this business, the signed-in
        // user or the selected store; only the user and business ids must be non-empty, so the
        // store id may be empty.
        val businessId = params?.businessId?.ifEmpty { business.id } ?: business.id
        val userId = params?.userId?.ifEmpty { AuthHandler.shared().userId } ?: AuthHandler.shared().userId
        val storeId = params?.storeId?.ifEmpty { storeRepository.selectedStore.value.id } ?: storeRepository.selectedStore.value.id

        if (userId.isNotEmpty() && businessId.isNotEmpty()) {
            val table = CartDatabaseTable()
            // The callback first receives the rows, then they are emitted; totals are computed
            // from the rows passed in, because the emission runs in a coroutine and cartItems may
            // not hold them yet.
            table.retrieveForUserBusinessStore(userId, businessId, storeId) { items ->
                callBack(items)
                scope.launch {
                    emitCartItemsAction(items)
                }
                // An empty result resets the totals to zero.
                if (items.isNotEmpty()) {
                    updatePricesInCart(items)
                } else {
                    scope.launch {
                        repository.emitSubtotal(0.0)
                        repository.emitDiscount(0.0)
                        repository.emitTax(0.0)
                        repository.emitTotalAmount(0.0)
                        repository.emitMrp(0.0)
                        repository.emitPrice(0.0)
                    }
                }
            }
        } else {
            SeldaroLogger.w("CartViewModel", "loadCart called with empty userId/businessId — skipping")
        }
    }

    suspend fun storeCart(userId: String, businessId: String, storeId: String, items: List<CartItem>) {
        // Storage is delete-then-insert. With the user or business id empty, every cart row of the
        // business is deleted, so an empty items list clears the cart.
        if (userId.isNotEmpty() && businessId.isNotEmpty()) {
            // The user and business ids passed in from addToCart and removeFromCart are already
            // filled from the fallbacks, so this branch is the one they normally reach.
            CartDatabaseTable().deleteForUserBusinessStore(userId, businessId, storeId)
        } else {
            // Fallback: delete all cart items for this business
            CartDatabaseTable().deleteForBusiness(businessId)
        }

        // Returning here after the delete leaves the cart empty in storage.
        if (items.isEmpty()) return

        val table = CartDatabaseTable()
        // Insertion happens only after the delete has completed, since both are sequential in this
        // suspend function.
        table.insertAllSuspend(items)

        SeldaroLogger.d("CartViewModel", "Stored ${items.size} cart items to database for user=$userId, business=$businessId, store=$storeId")
    }

    /**
     * Fire-and-forget entry point for resetting the cart from UI code.
     * Launches a coroutine so callers don't need to be suspend functions.
     */
    fun resetCart(userId: String, businessId: String, storeId: String = "") {
        scope.launch {
            // resetCartAction takes the store id first, so the arguments are passed in a different
            // order from this function's parameters.
            resetCartAction(storeId, userId, businessId)
        }
    }

    fun applyOffer(offer: Offer) {
        val authHandler = AuthHandler.shared()
        // Without the permission, the current offer and totals stay as they are and only a warning
        // is logged.
        if (!authHandler.hasPermission("canApplyDiscount")) {
            SeldaroLogger.w("CartViewModel", "Access denied: missing canApplyDiscount permission")
            return
        }
        // The total is recalculated with the offer through the normal price calculation.
        scope.launch {
            // The offer is emitted before the recalculation so that updatePricesInCart reads the
            // new offer amount.
            repository.emitAppliedOffer(offer)
            updatePricesInCart(cartItems.value)
        }
    }

    fun resetOffer() {
        // Clearing the offer recalculates the total through the normal price calculation.
        
        scope.launch {
            // As in applyOffer, the default Offer is emitted before recalculating, so the totals
            // no longer subtract the previous offer's amount.
            repository.emitAppliedOffer(Offer())
            updatePricesInCart(cartItems.value)
        }
    }
}
