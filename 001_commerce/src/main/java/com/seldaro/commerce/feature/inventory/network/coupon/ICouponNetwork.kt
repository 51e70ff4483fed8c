/*
 * Declares the remote coupon operations: fetch, create, update and delete. Each is a suspend
 * function that reports through an onResult callback taking a nullable response, so callers must
 * handle a null result.
 */
package com.seldaro.commerce.feature.inventory.network.coupon

import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponResponse
import com.seldaro.core.feature.inventory.network.DeleteCouponRequest
import com.seldaro.core.feature.inventory.network.DeleteCouponResponse

/**
 * Network interface for coupon operations.
 */
interface ICouponNetwork {
    suspend fun retrieve(
        request: RetrieveCouponRequest,
        onResult: (RetrieveCouponResponse?) -> Unit
    )

    suspend fun create(
        request: CreateCouponRequest,
        onResult: (CreateCouponResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateCouponRequest,
        onResult: (UpdateCouponResponse?) -> Unit
    )

    /**
     * Delete's request and response types come from a different package than those of the other
     * three coupon operations.
     */
    suspend fun delete(
        request: DeleteCouponRequest,
        onResult: (DeleteCouponResponse?) -> Unit
    )
}
