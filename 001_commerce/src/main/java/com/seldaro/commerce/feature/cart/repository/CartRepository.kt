/*
 * Keeps cart state in separate state flows: search text, cart items, seven monetary totals and the
 * applied offer. Each has a read-only StateFlow view and an internal suspend emitter, callable
 * only inside this module. The totals are stored exactly as emitted; nothing here derives one from
 * another, so callers must keep them consistent. clear() resets every flow to its starting value,
 * and notifyAppIdChange() calls it, so a change of app id drops all cart state.
 */
package com.seldaro.commerce.feature.cart.repository

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for managing cart-related state (items, totals, search).
 *
 * Provides [StateFlow] streams for UI and exposes internal emitter functions
 * for modifying state.
 */
class CartRepository {

    // ------------------------------------------------------
    // SEARCH QUERY
    // ------------------------------------------------------
    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState
    /**
     * emit on a MutableStateFlow does not suspend; it replaces the value, and collectors are
     * notified only when the new string differs by equals, so re-emitting the same query has no
     * effect.
     */
    internal suspend fun emitSearchQuery(value: String) = _searchQueryState.emit(value)

    // ------------------------------------------------------
    // CART ITEMS
    // ------------------------------------------------------
    private val _cartItemState = MutableStateFlow<List<CartItem>>(mutableListOf())
    val cartItems: StateFlow<List<CartItem>> = _cartItemState
    /**
     * The list reference is stored as passed in, and later changes to that list object are not
     * announced to collectors, because the flow reacts only to new assignments.
     */
    internal suspend fun emitCartItems(value: List<CartItem>) = _cartItemState.emit(value)

    // ------------------------------------------------------
    // CART TOTALS
    // ------------------------------------------------------

    private val _mrpLiveData = MutableStateFlow(0.0)
    /**
     * Each total starts at 0.0, the same value clear() restores, so a reading of 0.0 cannot tell
     * an empty cart from one whose totals were never emitted.
     */
    val mrp: StateFlow<Double> = _mrpLiveData
    internal suspend fun emitMrp(value: Double) = _mrpLiveData.emit(value)

    private val _discountLiveData = MutableStateFlow(0.0)
    val discount: StateFlow<Double> = _discountLiveData
    internal suspend fun emitDiscount(value: Double) = _discountLiveData.emit(value)

    private val _priceLiveData = MutableStateFlow(0.0)
    val price: StateFlow<Double> = _priceLiveData
    internal suspend fun emitPrice(value: Double) = _priceLiveData.emit(value)

    private val _subtotalLiveData = MutableStateFlow(0.0)
    val subtotal: StateFlow<Double> = _subtotalLiveData
    internal suspend fun emitSubtotal(value: Double) = _subtotalLiveData.emit(value)

    private val _taxLiveData = MutableStateFlow(0.0)
    val tax: StateFlow<Double> = _taxLiveData
    internal suspend fun emitTax(value: Double) = _taxLiveData.emit(value)

    private val _instantDiscountLiveData = MutableStateFlow(0.0)
    val instantDiscount: StateFlow<Double> = _instantDiscountLiveData
    internal suspend fun emitInstantDiscount(value: Double) = _instantDiscountLiveData.emit(value)

    private val _totalAmountLiveData = MutableStateFlow(0.0)
    val totalAmount: StateFlow<Double> = _totalAmountLiveData
    internal suspend fun emitTotalAmount(value: Double) = _totalAmountLiveData.emit(value)

    // ------------------------------------------------------
    // APPLIED OFFER
    // ------------------------------------------------------

    private val _appliedOfferLiveData = MutableStateFlow(Offer())
    /**
     * Starts as a default-constructed Offer, and clear() puts the same default back.
     */
    val appliedOffer: StateFlow<Offer> = _appliedOfferLiveData
    internal suspend fun emitAppliedOffer(value: Offer) = _appliedOfferLiveData.emit(value)

    // ------------------------------------------------------
    // CONFIG TRACKING
    // ------------------------------------------------------

    private var lastAppId: String = SeldaroClientConfig.appId

    /**
     * All cart state is cleared only when the app id differs from the last one seen, so repeating
     * the same id does nothing. The first comparison is against SeldaroClientConfig.appId as read
     * when this repository was created.
     */
    fun notifyAppIdChange(newAppId: String) {
        if (newAppId == lastAppId) return
        // clear() does not touch lastAppId, so the new id stays recorded and a repeat call with it
        // returns early.
        lastAppId = newAppId
        clear()
    }

    // ------------------------------------------------------
    // CLEAR ALL STATE
    // ------------------------------------------------------

    fun clear() {
        // Assigns value directly instead of emitting, so clear() can be called from non-suspending
        // code; each collector gets the reset value when it next resumes.
        _searchQueryState.value = ""
        _cartItemState.value = mutableListOf()

        _mrpLiveData.value = 0.0
        _discountLiveData.value = 0.0
        _priceLiveData.value = 0.0
        _subtotalLiveData.value = 0.0
        _taxLiveData.value = 0.0
        _instantDiscountLiveData.value = 0.0
        _totalAmountLiveData.value = 0.0

        _appliedOfferLiveData.value = Offer()
    }
}
