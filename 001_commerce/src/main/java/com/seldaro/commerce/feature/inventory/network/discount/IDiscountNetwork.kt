/*
 * Declares the contract for reading, creating, changing and removing discounts over the network,
 * where each operation takes a typed request and reports its outcome through a callback.
 */
package com.seldaro.commerce.feature.inventory.network.discount

import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountResponse
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountResponse

/**
 * Every method is both suspending and callback-based, so a caller must invoke it from a coroutine
 * and read the outcome inside onResult; the response parameter is nullable, so handlers must cope
 * with null.
 */
interface IDiscountNetwork {
    suspend fun retrieve(request: RetrieveDiscountRequest,
                         onResult: (RetrieveDiscountResponse?) -> Unit
    )

    suspend fun create(request: CreateDiscountRequest,
                       onResult: (CreateDiscountResponse?) -> Unit
    )

    suspend fun update(request: UpdateDiscountRequest,
                       onResult: (UpdateDiscountResponse?) -> Unit
    )

    suspend fun delete(request: DeleteDiscountRequest,
                       onResult: (DeleteDiscountResponse?) -> Unit
    )

}
