/*
 * Declares product-price operations that report through onResult. Create and update yield one
 * ProductPrice, retrieve yields a list, and delete reports only a Boolean. The callbacks carry the
 * model type itself, not response wrappers.
 */
package com.seldaro.commerce.feature.inventory.productPrice.network

import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.DeleteProductPriceRequest
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest

interface IProductPriceNetwork {

    suspend fun create(request: CreateProductPriceRequest, onResult: (ProductPrice?) -> Unit)

    suspend fun update(request: UpdateProductPriceRequest, onResult: (ProductPrice?) -> Unit)

    suspend fun retrieve(request: RetrieveProductPriceRequest, onResult: (List<ProductPrice>?) -> Unit)

    suspend fun delete(request: DeleteProductPriceRequest, onResult: (Boolean) -> Unit)
}
