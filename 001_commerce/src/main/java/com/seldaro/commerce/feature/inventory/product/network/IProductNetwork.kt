package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.network.BacklistProductResponse
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse

/**
 * Every call reports its outcome through onResult instead of a return value, so callers must
 * handle the response inside the callback. retrieve and fetchPaginated share the same request and
 * response types, so these signatures alone do not tell them apart. blacklist takes the blacklist
 * feature's CreateBlacklistRequest rather than a product request type.
 */
interface IProductNetwork {

    /**
     * Retrieves a list of products.
     *
     * @param request The request object containing the parameters to retrieve the products.
     * @param onResult A callback function to handle the response.
     *   - It receives a [RetrieveProductResponse].
     */
    suspend fun retrieve(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit
    )

    /**
     * Creates a new product.
     *
     * @param request The request object containing the details of the product to create.
     * @param onResult A callback function to handle the response.
     *   - It receives a [CreateProductResponse].
     */
    suspend fun create(
        request: CreateProductRequest,
        onResult: (CreateProductResponse?) -> Unit
    )

    /**
     * Updates an existing product.
     *
     * @param request The request object containing the details of the product to update.
     * @param onResult A callback function to handle the response.
     *   - It receives an [UpdateProductResponse].
     */
    suspend fun update(
        request: UpdateProductRequest,
        onResult: (UpdateProductResponse?) -> Unit
    )

    /**
     * Deletes a product.
     *
     * @param request The request object containing the details of the product to delete.
     * @param onResult A callback function to handle the response.
     *   - It receives a [DeleteProductResponse].
     */
    suspend fun delete(
        request: DeleteProductRequest,
        onResult: (DeleteProductResponse?) -> Unit
    )

    /**
     * Blacklists a product
     *
     * @param request The request object containing the details of the product to blacklist.
     * @param onResult A callback function to handle the response.
     *   - It receives a [BacklistProductResponse].
     */
    suspend fun blacklist(
        request: CreateBlacklistRequest,
        onResult: (BacklistProductResponse?) -> Unit
    )

    /**
     * Fetches paginated products from the data source.
     *
     * @param request The request object containing the retrieval parameters.
     * @param onResult A callback function that will be invoked with the result of the operation.
     * It receives a [RetrieveProductResponse].
     */
    suspend fun fetchPaginated(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit
    )

    suspend fun retrieveAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse>

    suspend fun createAsync(request: CreateProductRequest): Result<CreateProductResponse>

    suspend fun updateAsync(request: UpdateProductRequest): Result<UpdateProductResponse>

    suspend fun deleteAsync(request: DeleteProductRequest): Result<DeleteProductResponse>

    suspend fun blacklistAsync(request: CreateBlacklistRequest): Result<BacklistProductResponse>

    suspend fun fetchPaginatedAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse>
}
