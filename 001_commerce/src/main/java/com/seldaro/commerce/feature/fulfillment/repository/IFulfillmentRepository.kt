/*
 * Contract for fulfillment state: read-only StateFlows for one current fulfillment and a list,
 * written through two suspend emit methods.
 */
package com.seldaro.commerce.feature.fulfillment.repository

import com.seldaro.core.feature.fulfillment.model.Fulfillment

import kotlinx.coroutines.flow.StateFlow

/**
 * The repository interface for fulfillment data.
 */
interface IFulfillmentRepository {
    val fulfillment: StateFlow<Fulfillment>
    val allFulfillments: StateFlow<List<Fulfillment>>

    /**
     * Suspending, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun emitFulfillment(value: Fulfillment)
    suspend fun emitAllFulfillments(value: List<Fulfillment>)
}
