/*
 * Declares the four bundle operations, each a suspend function that takes a request type from the
 * core bundle package and hands its response to a callback whose argument may be null.
 */
package com.seldaro.commerce.feature.bundle.network

import com.seldaro.core.feature.bundle.network.CreateProductBundleRequest
import com.seldaro.core.feature.bundle.network.CreateProductBundleResponse
import com.seldaro.core.feature.bundle.network.DeleteProductBundleRequest
import com.seldaro.core.feature.bundle.network.DeleteProductBundleResponse
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleRequest
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleResponse
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.bundle.network.UpdateProductBundleResponse

/**
 * Each operation delivers its response through onResult instead of returning it. Callers act on
 * the outcome inside the callback.
 */
interface IProductBundleNetwork {
    /**
     * ProductBundleViewModel reads payload from this response and treats a null response or a null
     * payload as a failed fetch.
     */
    suspend fun retrieve(
        request: RetrieveProductBundleRequest,
        onResult: (RetrieveProductBundleResponse?) -> Unit
    )

    suspend fun create(
        request: CreateProductBundleRequest,
        onResult: (CreateProductBundleResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateProductBundleRequest,
        onResult: (UpdateProductBundleResponse?) -> Unit
    )

    /**
     * The view model counts a delete as done only when the response status is exactly SUCCESS.
     */
    suspend fun delete(
        request: DeleteProductBundleRequest,
        onResult: (DeleteProductBundleResponse?) -> Unit
    )
}
