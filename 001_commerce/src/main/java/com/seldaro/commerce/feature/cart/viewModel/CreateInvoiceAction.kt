/*
 * Sends a customer invoice request through the shared cart network client and reports the outcome
 * to the caller through `callback`. Loading starts before the call and stops either in the
 * completion lambda or in the catch block. The `_error` message is cleared on success and set on
 * failure.
 */
package com.seldaro.commerce.feature.cart.viewModel

import com.seldaro.commerce.feature.cart.network.CartNetwork
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Invoice action: createInvoice. */
internal fun CartViewModel.createInvoiceAction(
    request: CreateCustomerInvoiceRequest,
    callback: (Boolean) -> Unit
): Unit {
    try {
        startLoading()

        val network = CartNetwork.Companion.shared()

        // The result arrives through a completion lambda; on success the cart state is cleared
        network.createCustomerInvoice(request) { response ->
            stopLoading()
            // The invoice counts as created only when it has a non-empty id; a null response,
            // payload or id, or an empty id, all take the failure branch.
            if ((response?.payload?.id?.isNotEmpty() ?: false)) {
                _error.value = null
                scope.launch {
                    repository.emitCartItems(mutableListOf())
                    repository.emitSubtotal(0.0)
                    repository.emitTotalAmount(0.0)
                    // `callback(true)` runs only after the items, subtotal and total have been
                    // reset, so the caller sees an empty cart.
                    callback(true)
                }
            } else {
                SeldaroLogger.e("CartViewModel", "createInvoice: null response or payload")
                _error.value = "Failed to create invoice"
                callback(false)
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so it is not logged or reported as a failed invoice.
        if (e is CancellationException) throw e
        SeldaroLogger.e("CartViewModel", "Failed to create invoice", e)
        _error.value = "Failed to create invoice"
        stopLoading()
        callback(false)
    }
}
