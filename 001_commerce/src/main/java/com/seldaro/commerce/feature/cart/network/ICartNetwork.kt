package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.cart.network.CartStatusResponse
import com.seldaro.core.feature.cart.network.CartTotalResponse
import com.seldaro.core.feature.cart.network.RetrieveCartItemsResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceResponse

/**
 * Client-side API contract for Cart operations.
 */
interface ICartNetwork {

    /**
     * Add an item to the cart.
     *
     * @param request Cart item payload
     * @param onResult Callback with updated cart item
     */
    fun addToCart(
        request: CartItem,
        onResult: (CartItem?) -> Unit
    )

    /**
     * Update a cart item.
     */
    fun updateCartItem(
        request: CartItem,
        onResult: (CartItem?) -> Unit
    )

    /**
     * Remove an item from the cart.
     */
    fun removeFromCart(
        cartItemId: String,
        onResult: (CartStatusResponse?) -> Unit
    )

    /**
     * Retrieve all items for the active cart.
     */
    fun retrieveCart(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (RetrieveCartItemsResponse?) -> Unit
    )

    /**
     * Clear all items from the cart.
     */
    fun clearCart(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (CartStatusResponse?) -> Unit
    )

    /**
     * Fetch cart totals.
     */
    fun getCartTotal(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (CartTotalResponse?) -> Unit
    )

    // ----------------------------------------------------
    // INVOICE / CUSTOMER FLOWS
    // ----------------------------------------------------

    /**
     * Find an existing customer invoice.
     */
    fun findInvoice(
        request: FindCustomerRequest,
        onResult: (FindCustomerResponse?) -> Unit
    )

    /**
     * Create a new customer invoice.
     */
    fun createCustomerInvoice(
        request: CreateCustomerInvoiceRequest,
        onResult: (CreateCustomerInvoiceResponse?) -> Unit
    )

    /**
     * Update customer information.
     */
    fun updateCustomer(
        request: UpdateCustomerRequest,
        onResult: (UpdateCustomerResponse?) -> Unit
    )

    /**
     * Fetch customer details.
     */
    fun retrieveCustomer(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit
    )
}
