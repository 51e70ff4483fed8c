/*
 * Declares the product-category operations retrieve, create, update and delete. Each suspends and
 * passes a nullable response of its matching type to onResult instead of returning it, so a
 * caller's follow-up work belongs inside the callback.
 */
package com.seldaro.commerce.feature.inventory.productCategory.network

import com.seldaro.core.feature.productCategory.network.CreateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryResponse

interface IProductCategoryNetwork {

    suspend fun retrieve(request: RetrieveProductCategoryRequest, onResult: (RetrieveProductCategoryResponse?) -> Unit)

    suspend fun create(request: CreateProductCategoryRequest, onResult: (CreateProductCategoryResponse?) -> Unit)

    suspend fun update(request: UpdateProductCategoryRequest, onResult: (UpdateProductCategoryResponse?) -> Unit)

    /**
     * Delete has its own request and response pair, like the other three operations.
     */
    suspend fun delete(request: DeleteProductCategoryRequest, onResult: (DeleteProductCategoryResponse?) -> Unit)
}
