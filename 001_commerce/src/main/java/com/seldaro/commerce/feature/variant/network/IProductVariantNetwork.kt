/*
 * Declares the network calls for a product's variants and its variant groups: retrieve, create,
 * bulk create, update and delete for variants, and retrieve, create, update and delete for groups.
 * Each operation has its own request and response types. Every callback form is a suspend
 * function, so it must be called from a coroutine.
 */
package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse

/**
 * Variants and variant groups of a product. The callback form reports any failure as null; the
 * *Async form returns a Result carrying an ApiError.
 */
interface IProductVariantNetwork {
    /**
     * ProductVariantViewModel stores the payload of this call as its whole variant list for the
     * product.
     */
    suspend fun retrieveVariants(
        request: RetrieveProductVariantRequest,
        onResult: (RetrieveProductVariantResponse?) -> Unit
    )

    suspend fun createVariant(
        request: CreateProductVariantRequest,
        onResult: (CreateProductVariantResponse?) -> Unit
    )

    /**
     * Sends many variants in one request. ProductVariantViewModel uses it to add every missing
     * option combination at once.
     */
    suspend fun bulkCreateVariants(
        request: BulkCreateProductVariantRequest,
        onResult: (BulkCreateProductVariantResponse?) -> Unit
    )

    suspend fun updateVariant(
        request: UpdateProductVariantRequest,
        onResult: (UpdateProductVariantResponse?) -> Unit
    )

    /**
     * ProductVariantViewModel counts a delete as done only when the response status is exactly
     * "SUCCESS".
     */
    suspend fun deleteVariant(
        request: DeleteProductVariantRequest,
        onResult: (DeleteProductVariantResponse?) -> Unit
    )

    /**
     * ProductVariantViewModel builds variant combinations from the groups this call returns.
     */
    suspend fun retrieveGroups(
        request: RetrieveVariantGroupRequest,
        onResult: (RetrieveVariantGroupResponse?) -> Unit
    )

    suspend fun createGroup(
        request: CreateVariantGroupRequest,
        onResult: (CreateVariantGroupResponse?) -> Unit
    )

    suspend fun updateGroup(
        request: UpdateVariantGroupRequest,
        onResult: (UpdateVariantGroupResponse?) -> Unit
    )

    suspend fun deleteGroup(
        request: DeleteVariantGroupRequest,
        onResult: (DeleteVariantGroupResponse?) -> Unit
    )

    /**
     * Seven of the nine operations have an Async form. createVariant and updateGroup exist only as
     * callbacks, so callers of those two cannot see the ApiError behind a failure.
     */
    suspend fun retrieveVariantsAsync(request: RetrieveProductVariantRequest): Result<RetrieveProductVariantResponse>

    suspend fun bulkCreateVariantsAsync(request: BulkCreateProductVariantRequest): Result<BulkCreateProductVariantResponse>

    suspend fun updateVariantAsync(request: UpdateProductVariantRequest): Result<UpdateProductVariantResponse>

    suspend fun deleteVariantAsync(request: DeleteProductVariantRequest): Result<DeleteProductVariantResponse>

    suspend fun retrieveGroupsAsync(request: RetrieveVariantGroupRequest): Result<RetrieveVariantGroupResponse>

    suspend fun createGroupAsync(request: CreateVariantGroupRequest): Result<CreateVariantGroupResponse>

    suspend fun deleteGroupAsync(request: DeleteVariantGroupRequest): Result<DeleteVariantGroupResponse>
}
