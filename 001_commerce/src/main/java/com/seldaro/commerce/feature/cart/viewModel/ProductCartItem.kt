package com.seldaro.commerce.feature.cart.viewModel

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.product.model.Product

/**
 * A cart line for one unit-less [Product]: the line's id is the inventory it draws from, else the
 * product's, as getItemForProduct looks lines up.
 */
internal fun Product.toCartItem(inventoryId: String): CartItem = CartItem(
    id = inventoryId.ifEmpty { id },
    productId = id,
    inventoryId = inventoryId,
    priceId = productPriceId,
)
