/*
 * Declares the remote brand operations as suspend calls. Each one takes a typed request and
 * delivers a typed response through a callback instead of a return value.
 */
package com.seldaro.commerce.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.CreateBrandResponse
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandResponse
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandResponse
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandResponse

interface IBrandNetwork {
    /**
     * The response passed to onResult is nullable, so any implementation may report no response
     * and each caller must handle null; the same holds for create, update and delete.
     */
    suspend fun retrieve(
        request: RetrieveBrandRequest,
        onResult: (RetrieveBrandResponse?) -> Unit
    )

    suspend fun create(
        request: CreateBrandRequest,
        onResult: (CreateBrandResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateBrandRequest,
        onResult: (UpdateBrandResponse?) -> Unit
    )

    suspend fun delete(
        request: DeleteBrandRequest,
        onResult: (DeleteBrandResponse?) -> Unit
    )
}
