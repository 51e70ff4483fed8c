/*
 * Forwards the given cart items to the view model's repository, suspending until that emit
 * completes.
 */
package com.seldaro.commerce.feature.cart.viewModel

import com.seldaro.core.feature.cart.model.CartItem

/** Cart action: emitCartItems. */
internal suspend fun CartViewModel.emitCartItemsAction(items: List<CartItem>): Unit {
    repository.emitCartItems(items)
}
